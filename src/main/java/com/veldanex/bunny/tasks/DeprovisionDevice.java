/*
 * Unbinds a device, by one of two paths chosen in start from the local device's setup state. If
 * that state shows the device is already reset, the server is only told of the deprovision.
 * Otherwise DeviceTask.start connects to the device, onConnect opens a tunnel, and
 * deprovisionDevice asks the server for an unbind and forwards the tunnel message it returns to
 * the device. The device is looked up among deleted devices by the ID in mDeviceID, so the task
 * stays valid only while that record exists. Each path ends in finishTask, failTask or
 * cancelledOrTimedOut.
 */
package com.veldanex.bunny.tasks;

import android.database.Cursor;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.config.ConfigManager;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Setup;
import com.michaelflisar.lumberjack.L;

public class DeprovisionDevice extends DeviceTask {

    public DeprovisionDevice(TaskManager taskManager, Device device) {
        // Passes the deprovision type constant; DeviceTask keeps only the device's ID, so every
        // later step looks the device up again.
        super(taskManager, TASK_TYPE_DEPROVISION, device);
    }

    public DeprovisionDevice(TaskManager taskManager, Cursor entryCursor) throws BunnyException {
        // Rebuilds a stored task from a database row; DeviceTask reads the device ID from the
        // entity_id column and throws BunnyException when it is null.
        super(taskManager, entryCursor);
    }

    @Override
    public String toString() {
        return String.format("Task %d: DeprovisionDevice %s", mID, getEntityId());
    }

    @Override
    public boolean mergeTask(Task thatTask) {
        // A task that already succeeded never absorbs another, so a later deprovision of the same
        // device runs as its own task.
        if (getStatus() == TASK_STATUS_SUCCEEDED) {
            return false;
        }
        return hasSameTargetAs(thatTask);
    }

    @Override
    public boolean hasSameTargetAs(Task thatTask) {
        if (thatTask.getType() != TASK_TYPE_DEPROVISION) {
            return false;
        }

        // The cast below depends on the type check above.
        if (getStatus() == TASK_STATUS_SUCCEEDED) {
            return false;
        }
        DeprovisionDevice thatD = (DeprovisionDevice) thatTask;

        return thatD.mDeviceID.equalsID(mDeviceID);
    }

    @Override
    public Device getDevice() {
        // Replaces DeviceTask's lookup of active devices with a lookup of deleted ones, so every
        // inherited check that calls getDevice (availability, location, local device validity,
        // connect) works against the deleted record.
        Device device = ConfigManager.getInstance().deletedDeviceById(mDeviceID);
        if (device == null) {
            L.w("DeprovisionDevice getDevice() null");
        }
        return device;
    }

    @Override
    public int getValidity() {
        int validity = super.getValidity();
        if (validity != TASK_VALIDITY_VALID) {
            return validity;
        }
        // The base checks can pass while the deleted record is gone; such a task is invalid rather
        // than left to wait.
        if (getDevice() == null) {
            return TASK_VALIDITY_INVALID;
        }
        return TASK_VALIDITY_VALID;
    }

    @Override
    public boolean equals(Object obj) {
        // When the base comparison fails, two separate deprovision task objects are still equal if
        // they target the same device.
        if (super.equals(obj)) {
            return true;
        }

        if (!(obj instanceof DeprovisionDevice)) {
            return false;
        }

        return equalsDeprovisionDevice((DeprovisionDevice) obj);
    }

    public boolean equalsDeprovisionDevice(DeprovisionDevice thatT) {
        // Only the device ID is compared, so status and progress play no part in equality.
        if (!thatT.mDeviceID.equalsID(mDeviceID)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean start() {
        Device device = getDevice();
        if (device == null) {
            return false;
        }

        LocalDevice localDevice = device.getLocalDevice();
        if (localDevice == null) {
            return false;
        }
        // The setup state picks the path. Unknown gives up for now. Idle, available or active
        // means the device was already reset, so only the server is told. Any other state falls
        // through to connect and unbind locally.
        int setupState = localDevice.getSetupState();
        switch (setupState) {
            case LocalDevice.LOCAL_DEVICE_SETUP_STATE_UNKNOWN:
                // Returning false reports the task as not started and leaves its status as it was.
                return false;
            case LocalDevice.LOCAL_DEVICE_SETUP_STATE_IDLE:
            case LocalDevice.LOCAL_DEVICE_SETUP_STATE_AVAILABLE:
            case LocalDevice.LOCAL_DEVICE_SETUP_STATE_ACTIVE:
                // the device no longer needs unbinding; only tell the server
                L.i("Deprovisioning device that's already been reset; noting status");
                noteDeprovision(localDevice, device);
                return true;
        }
        // For example, a setup state not listed above reaches DeviceTask.start, which sets the
        // status to waiting for the device and starts connecting; onConnect below continues from
        // there.
        return super.start();
    }

    @Override
    protected boolean onConnect(LocalDevice localDevice) {
        // The base call checks that the local device belongs to this device, sets the status to
        // executing and claims the connection with the task ID. If it returns false, no tunnel is
        // opened.
        if (!super.onConnect(localDevice)) {
            return false;
        }

        // open tunnel for setup
        localDevice.openTunnel(
                mTaskManager.mAccountManager,
                new LocalDevice.Tunnel.Callback() {

                    @Override
                    public void onSuccess(LocalDevice localDevice) {
                        // The tunnel can open after the task was cancelled; checkCancelled then
                        // stops the flow before any unbind request is sent.
                        if (checkCancelled(localDevice)) {
                            return;
                        }

                        deprovisionDevice(localDevice);
                    }

                    @Override
                    public void onFailure(LocalDevice localDevice, BunnyException exception) {
                        failTask(exception);
                    }
                }
        );
        // True only means the tunnel was requested; its outcome arrives later through the
        // callback.
        return true;
    }

    protected void noteDeprovision(LocalDevice localDevice, Device device) {
        // Reports 30, the same step the local unbind path reports, after the 10 that
        // DeviceTask.start reports while connecting.
        updateProgress(30, "noting deprovision");
        // The request carries only the numeric device ID, so this path needs no connection to the
        // device.
        com.veldanex.protocol.Device.DeviceRequest.Builder deviceRequest = com.veldanex.protocol.Device.DeviceRequest.newBuilder()
                .setDeprovisionDevice(com.veldanex.protocol.Device.DeprovisionDeviceRequest.newBuilder()
                        .setDeviceId(mDeviceID.toLong()));
        Api.Request.Builder request = Api.Request.newBuilder().setDevice(deviceRequest);
        API.getInstance().request(
                mTaskManager.mAccountManager.getAccount(),
                request,
                new API.Callback() {

                    @Override
                    public void onSuccess(Api.Response response) {
                        // The response is checked from the outside in: the top-level error, then
                        // the device section, then its deprovision part, then that part's own
                        // error. The first problem fails the task, with the server's error or with
                        // code 1001 for a missing part.
                        if (response.hasError()) {
                            failTask(new BunnyException(response.getError()));
                            return;
                        }
                        if (!response.hasDevice()) {
                            failTask(
                                    new BunnyException(
                                            1001,
                                            "missing device response"));
                            return;
                        }
                        com.veldanex.protocol.Device.DeviceResponse deviceResponse = response.getDevice();
                        if (!deviceResponse.hasDeprovisionDevice()) {
                            failTask(
                                    new BunnyException(
                                            1001,
                                            "missing deprovision device response"));
                            return;
                        }
                        com.veldanex.protocol.Device.DeprovisionDeviceResponse deprovisionResponse = deviceResponse.getDeprovisionDevice();

                        if (deprovisionResponse.hasError()) {
                            failTask(new BunnyException(deprovisionResponse.getError()));
                            return;
                        }
                        // Success carries no result value.
                        finishTask(null);
                    }

                    @Override
                    public void onFailure(BunnyException exception) {
                        failTask(exception);
                    }

                    @Override
                    public void onCancellation() {
                        // Cancellation of the API call is reported the same way as a timeout.
                        cancelledOrTimedOut();
                    }
                });
    }

    protected void deprovisionDevice(LocalDevice localDevice) {
        updateProgress(30, "deprovisioning");
        // The server request names the device by its local MAC address and asks for an unbind; the
        // server's answer must include a tunnel message that is then sent to the device.
        Setup.SetupRequest setupRequest = Setup.SetupRequest.newBuilder()
                .setMacAddress(localDevice.getMAC().toProto())
                .setUnbindDevice(Setup.SetupUnbindDeviceRequest.newBuilder())
                .build();
        Api.Request.Builder request = Api.Request.newBuilder()
                .setSetup(setupRequest);
        API.getInstance().request(
                mTaskManager.mAccountManager.getAccount(),
                request,
                new API.Callback() {

                    @Override
                    public void onSuccess(Api.Response response) {
                        // Applies the same outside-in checks as noteDeprovision. After the unbind
                        // error check it also needs a tunnel message, because without one there is
                        // nothing to forward.
                        if (response.hasError()) {
                            failTask(new BunnyException(response.getError()));
                            return;
                        }
                        if (!response.hasSetup()) {
                            failTask(
                                    new BunnyException(
                                            1001,
                                            "missing setup response"));
                            return;
                        }
                        Setup.SetupResponse setupResponse = response.getSetup();
                        if (!setupResponse.hasUnbindDevice()) {
                            failTask(
                                    new BunnyException(
                                            1001,
                                            "missing unbind device response"));
                            return;
                        }
                        Setup.SetupUnbindDeviceResponse unbindDeviceResponse = setupResponse.getUnbindDevice();

                        if (unbindDeviceResponse.hasError()) {
                            failTask(new BunnyException(unbindDeviceResponse.getError()));
                            return;
                        }

                        if (!setupResponse.hasTunnelMessage()) {
                            failTask(
                                    new BunnyException(
                                            1001,
                                            "missing tunnel message"));
                            return;
                        }

                        try {
                            // Sends the server's payload through the tunnel opened in onConnect;
                            // the device's reply arrives in the listener below.
                            localDevice.sendTunnelMessage(
                                    setupResponse.getTunnelMessage().getPayload(),
                                    5L,
                                    new LocalDevice.ResponseListener() {
                                        @Override
                                        public void onSuccess(LocalDevice localDevice, TLVList tlvs) {
                                            // The device is expected to answer with an API
                                            // response; a TLV reply or a bubbles message counts as
                                            // unexpected.
                                            unexpectedLocalMessage();
                                        }

                                        @Override
                                        public void onSuccess(
                                                LocalDevice localDevice, Api.Response response) {
                                            if (checkCancelled(localDevice)) {
                                                return;
                                            }
                                            // getSetup and getSetupStatus are read without
                                            // has-checks. Protobuf getters return default
                                            // instances for unset messages, so a reply without
                                            // those sections has no device error and the task
                                            // finishes.
                                            if (response.getSetup().getSetupStatus().hasDeviceError()) {
                                                failTask(new BunnyException(response.getSetup().getSetupStatus().getDeviceError()));
                                                return;
                                            }
                                            finishTask(null);
                                        }

                                        @Override
                                        public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                                            unexpectedMessage();
                                        }

                                        @Override
                                        public boolean onProgress(LocalDevice localDevice, int progress,
                                                                  long sentBytes, long totalBytes) {
                                            // Returns whether the task was cancelled, so
                                            // cancellation is checked at each progress step of the
                                            // transfer.
                                            return checkCancelled(localDevice);
                                        }

                                        @Override
                                        public void onFailure(LocalDevice localDevice, BunnyException exception) {
                                            failTask(exception);
                                        }
                                    }
                            );
                        } catch (BunnyException e) {
                            // sendTunnelMessage can also throw at once; that error fails the task
                            // just like a failure reported through the listener.
                            failTask(e);
                        }
                    }

                    @Override
                    public void onFailure(BunnyException exception) {
                        failTask(exception);
                    }

                    @Override
                    public void onCancellation() {
                        cancelledOrTimedOut();
                    }
                });
    }

    @Override
    public int getType() { return TASK_TYPE_DEPROVISION; }

    @Override
    public long getRerunPause() {
        // There is no pause before a rerun; the retry pause and the timeout below are both 30, in
        // whatever unit the task manager uses.
        return 0;
    }

    @Override
    public long getRetryPause() {
        return 30;
    }

    @Override
    public long getTimeout() {
        return 30;
    }
}
