/*
 * Pushes a newer server-side configuration to a device through a local tunnel. Once the base
 * connect succeeds, onConnect opens a tunnel, and on success updateConfig asks the API for a
 * config-device setup response for the device's MAC. It then forwards the returned tunnel message
 * payload to the device and finishes when the device's reply carries no device error. Every
 * asynchronous step checks cancellation before acting, and each failure ends the task through
 * failTask.
 */
package com.veldanex.bunny.tasks;

import android.database.Cursor;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Setup;
import com.facebook.react.bridge.WritableMap;
import com.michaelflisar.lumberjack.L;

public class UpdateConfig extends DeviceTask {
    /**
     * Strictly greater: config 4 over deployed 3 gives true, while 3 over 3 gives false.
     */
    public static boolean needsConfigUpdate(Device device) {
        return device.getConfigVersion() > device.getDeployedConfigVersion();
    }

    /**
     * Rebuilds a stored task from a database row; reading the row is left to the base constructor,
     * which may throw.
     */
    protected UpdateConfig(TaskManager taskManager, Cursor cur)
            throws BunnyException {
        super(taskManager, cur);
    }

    public UpdateConfig(TaskManager taskManager, Device device) {
        super(taskManager, TASK_TYPE_UPDATE_CONFIG, device);
    }

    /**
     * The base checks run first. A missing device makes the task invalid, and a deleted device
     * makes it unnecessary.
     */
    @Override public int getValidity() {
        int validity = super.getValidity();
        if (validity != TASK_VALIDITY_VALID) {
            return validity;
        }

        Device device = getDevice();
        if (device == null) {
            return TASK_VALIDITY_INVALID;
        }
        if (device.isDeleted()) {
            return TASK_VALIDITY_UNNECESSARY;
        }

        // config already deployed while the device reports status 2
        if (device.getConfigVersion() <= device.getDeployedConfigVersion() && device.getStatus() == Device.STATUS_CONFIGURED) {
            // The version check alone does not end the task. With config 5, deployed 5 and a
            // status other than configured, the task stays valid and the update runs again.
            return TASK_VALIDITY_UNNECESSARY;
        }
        return TASK_VALIDITY_VALID;
    }

    @Override public int getPriority() {
        return TASK_PRIORITY_LOW;
    }
    @Override public long getTimeout() {
        return 30;
    }
    @Override public long getRetryPause() {
        return 5;
    }
    @Override public long getRerunPause() {
        return 5;
    }
    @Override public boolean canRerun() {
        return true;
    }
    @Override public int getType() {
        return TASK_TYPE_UPDATE_CONFIG;
    }

    /**
     * Returns true only for another update-config task on the same device while this task has not
     * succeeded. The cast relies on the type check above it.
     */
    @Override public boolean mergeTask(Task task) {
        if (task.getType() != TASK_TYPE_UPDATE_CONFIG) {
            return false;
        }
        // Once this task has succeeded it accepts no merge, so the other task is kept apart from
        // it.
        if (getStatus() == TASK_STATUS_SUCCEEDED) {
            return false;
        }
        UpdateConfig other = (UpdateConfig)task;
        L.v("Checking to merge %d to %d; %s %s", mID, task.mID, mDeviceID.toString(), other.mDeviceID.toString());
        if (other.mDeviceID.equalsID(mDeviceID)) {
            L.d("Merged task %d into %d", mID, task.mID);
            return true;
        }
        return false;
    }

    /**
     * Unlike mergeTask, this ignores this task's status and compares only the device IDs.
     */
    @Override public boolean hasSameTargetAs(Task task) {
        if (task.getType() != TASK_TYPE_UPDATE_CONFIG) {
            return false;
        }
        UpdateConfig other = (UpdateConfig)task;
        return other.mDeviceID.equalsID(mDeviceID);
    }

    /**
     * When the device exists, the text shows the deployed version and then the target config
     * version.
     */
    @Override public String toString() {
        Device device = getDevice();
        if (device == null) {
            return String.format("Task %d: UpdateConfig on nonexistent device %s", mID, mDeviceID);
        }
        return String.format("Task %d: UpdateConfig on device %s from version %d to %d", mID, mDeviceID, device.getDeployedConfigVersion(), device.getConfigVersion());
    }

    /**
     * Both versions are added as doubles, and only when the device still exists; otherwise only
     * the base fields are present.
     */
    @Override public WritableMap toJSON() {
        WritableMap ret = super.toJSON();

        Device device = getDevice();
        if (device != null) {
            ret.putDouble("deployedVersion", device.getDeployedConfigVersion());
            ret.putDouble("configVersion", device.getConfigVersion());
        }

        return ret;
    }

    /**
     * Returns false if the base connect refuses or the task is already cancelled. Otherwise it
     * returns true at once, and the rest of the work runs in the tunnel callbacks.
     */
    @Override protected boolean onConnect(final LocalDevice ld) {
        if (!super.onConnect(ld)) {
            return false;
        }

        if (checkCancelled(ld)) {
            return false;
        }

        ld.openTunnel(mTaskManager.mAccountManager, new LocalDevice.Tunnel.Callback() {
            @Override public void onSuccess(LocalDevice ld) {
                // Cancellation is checked again because the task can be cancelled while the tunnel
                // is opening.
                if (checkCancelled(ld)) {
                    return;
                }
                updateConfig(ld);
            }
            @Override public void onFailure(LocalDevice ld, BunnyException e) {
                failTask(e);
            }
        });
        return true;
    }

    private void updateConfig(final LocalDevice ld) {
        // The request names the device by its MAC and carries an empty config-device sub-request,
        // which asks the server for this device's configuration.
        Setup.SetupRequest.Builder setupRequest = Setup.SetupRequest.newBuilder();
        setupRequest.setMacAddress(ld.getMAC().toProto());
        setupRequest.setConfigDevice(Setup.SetupConfigDeviceRequest.newBuilder().build());

        // Progress moves to 30 while fetching and to 50 before the device saves.
        updateProgress(30, "fetching config");
        API.getInstance().request(mTaskManager.mAccountManager.getAccount(), Api.Request.newBuilder().setSetup(setupRequest), new API.Callback() {
                @Override public void onFailure(BunnyException e) {
                    L.e(e, "error fetching config");
                    failTask(e);
                }
                @Override public void onCancellation() {
                    L.e("canceled fetching config");
                    failTask(new BunnyException(1001, "canceled"));
                }

                // The nested response is checked in a fixed order: top-level error, setup
                // presence, config-device presence, config-device error, then tunnel message. The
                // first check that fails ends the task, and the config is forwarded only when all
                // of them pass.
                @Override public void onSuccess(Api.Response response) {
                    if (response.hasError()) {
                        failTask(new BunnyException(response.getError()));
                        return;
                    }
                    if (!response.hasSetup()) {
                        failTask(new BunnyException(1001, "missing setup response"));
                        return;
                    }
                    Setup.SetupResponse setupResponse = response.getSetup();
                    if (!setupResponse.hasConfigDevice()) {
                        failTask(new BunnyException(1001, "missing setup config device response"));
                        return;
                    }
                    Setup.SetupConfigDeviceResponse configDeviceResponse = setupResponse.getConfigDevice();
                    if (configDeviceResponse.hasError()) {
                        failTask(new BunnyException(configDeviceResponse.getError()));
                        return;
                    }
                    if (!setupResponse.hasTunnelMessage()) {
                        failTask(new BunnyException(1001, "missing tunnel message"));
                        return;
                    }

                    updateProgress(50, "saving config");

                    try {
                        // The server's tunnel message payload goes to the device unchanged. A
                        // synchronous throw from this send is caught below.
                        ld.sendTunnelMessage(setupResponse.getTunnelMessage().getPayload(), 5, new LocalDevice.ResponseListener() {
                            @Override
                            public void onSuccess(LocalDevice ld, TLVList tlvs) {
                                // A reply as a TLV list is treated as unexpected here.
                                unexpectedLocalMessage();
                            }

                            @Override
                            public void onSuccess(LocalDevice ld, Api.Response response) {
                                // The task finishes only if it was not cancelled while the device
                                // was saving, and the device reported no error.
                                if (checkCancelled(ld)) {
                                    return;
                                }
                                // A device error reported in the setup status fails the task with
                                // that error instead of finishing it.
                                if (response.getSetup().getSetupStatus().hasDeviceError()) {
                                    failTask(new BunnyException(response.getSetup().getSetupStatus().getDeviceError()));
                                    return;
                                }
                                finishTask(null);
                            }

                            @Override
                            public void onSuccess(LocalDevice ld, Bubbles.Message message) {
                                // A reply as a bubble message is treated as unexpected as well.
                                unexpectedMessage();
                            }

                            @Override
                            public boolean onProgress(LocalDevice device, int operationStatus, long bytesDone, long bytesTotal) {
                                // Returns true only once the task has been cancelled, and false
                                // while the save continues.
                                if (checkCancelled(device)) {
                                    return true;
                                }
                                return false;
                            }

                            @Override
                            public void onFailure(LocalDevice ld, BunnyException e) {
                                // Failures reported by the device exchange end the task with the
                                // error they carry.
                                failTask(e);
                            }
                        });
                    } catch (BunnyException e) {
                        // Covers a send that fails before any listener callback runs.
                        failTask(e);
                    }
                }
        });
    }
}
