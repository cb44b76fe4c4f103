/*
 * Runs as a device task that answers a device's mailbox over its setup-purpose local device and
 * then refreshes its firmware version. On connect, run finds the device's setup-kind key and sends
 * a GET_MAILBOX request. readMailbox turns the device's time and home-away requests into commands,
 * which are sent back as one deposit. When the mailbox step succeeds, CheckFirmware queries the
 * versions and the task finishes or fails with that result. Validity and local-device checks tie
 * the task to the setup radio, and tasks for the same device merge.
 */
package com.veldanex.bunny.tasks;

import android.database.Cursor;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.bubbles.TLV;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.FirmwareVersion;
import com.veldanex.bunny.model.Key;
import com.veldanex.bunny.utility.JSONSerializer;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Model;
import com.michaelflisar.lumberjack.L;

import java.io.IOException;
import java.util.Date;

public class CheckMail extends DeviceTask {
    /**
     * Creates a fresh task of type TASK_TYPE_CHECK_MAIL for the device; the cursor constructor
     * below rebuilds a task from a stored row.
     */
    public CheckMail(TaskManager taskManager, Device device) {
        super(taskManager, TASK_TYPE_CHECK_MAIL, device);
    }
    public CheckMail(TaskManager taskManager, Cursor cursor) throws BunnyException {
        super(taskManager, cursor);
    }

    /**
     * Returns true when the device's current local device uses a setup-purpose MAC; the device
     * must have a local device, since the local device is dereferenced without a null check.
     */
    public static boolean needsMailCheck(Device device) {
        LocalDevice localDevice = device.getLocalDevice();
        return localDevice.getMAC().getPurpose() == Model.MACAddress.Purpose.Setup;
    }

    /**
     * Uses the first key of kind KindSetup in the device's keys; a null device or no such key
     * fails the callback before anything is sent.
     */
    public static void run(final LocalDeviceTask task, final LocalDevice localDevice, final Device device, final Task.Callback callback) {
        Key setupKey = null;
        // Check for local device setup key
        if (device != null) {
            for (Key key : device.getKeys()) {
                if (key.getKind() == Model.Key.Kind.KindSetup) {
                    setupKey = key;
                    break;
                }
            }
        }

        if (setupKey == null) {
            callback.onFailure(new BunnyException(1001,"setup key missing"));
            return;
        }

        checkMailbox(task, localDevice, device, setupKey, callback);
    }

    private static void checkMailbox(final LocalDeviceTask task, final LocalDevice localDevice, final Device device, final Key setupKey, final Task.Callback callback) {
        L.d("Checking mailbox on %s...", device);

        TLVList cmd = new TLVList();
        // The mailbox request is one element with an empty value.
        cmd.add(new TLVElement(TLV.COMMAND_SERVICE_TLV_GET_MAILBOX, new byte[0]));

        task.updateProgress(30, "checking mailbox");
        localDevice.sendLocalMessage(Bubbles.Message.Destination.DestinationLocal, cmd, setupKey, 5, new LocalDevice.ResponseListener() {
            @Override
            public void onSuccess(LocalDevice owner, TLVList tlv) {
                L.d("Checked mailbox on %s...", device);
                // A task cancelled while waiting stops here without calling the callback.
                if (task.checkCancelled(owner)) {
                    return;
                }

                TLVList depositTLV = null;
                try {
                    depositTLV = readMailbox(tlv);
                } catch (IOException e) {
                    callback.onFailure(
                            new BunnyException(e, 1001,
                                    "failed reading check mailbox response"));
                    return;
                }

                // With no recognised requests there is nothing to deposit, and the check succeeds
                // with no data.
                if (depositTLV == null || depositTLV.size() == 0) {
                    callback.onSuccess(null);
                    return;
                }

                task.updateProgress(70, "depositing mail");
                // The deposit goes through sendLocalCommand with the device, while the first
                // request used sendLocalMessage to the local destination.
                owner.sendLocalCommand(depositTLV, device, setupKey, 5, new LocalDevice.ResponseListener() {
                    @Override
                    public void onSuccess(LocalDevice owner, TLVList tlv) {
                        L.i("got mailbox callback, tlv: %s", tlv.toString());
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onSuccess(LocalDevice owner, Bubbles.Message message) {
                        callback.onFailure(new BunnyException(1001, "unexpected response"));
                    }

                    @Override
                    public void onSuccess(LocalDevice owner, Api.Response response) {
                        callback.onFailure(new BunnyException(1001, "unexpected API response"));
                    }

                    @Override
                    public void onFailure(LocalDevice owner, BunnyException e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public boolean onProgress(LocalDevice progressDevice, int stage, long current, long max) {
                        // Cancellation is checked against the outer owner, not the device named in
                        // the progress report.
                        return task.checkCancelled(owner);
                    }
                });
            }

            @Override
            public void onSuccess(LocalDevice owner, Api.Response response) {
                callback.onFailure(new BunnyException(1001, "unexpected API response"));
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                callback.onFailure(new BunnyException(1001, "unexpected response"));
            }

            @Override
            public void onFailure(LocalDevice owner, BunnyException e) {
                callback.onFailure(e);
            }

            @Override
            public boolean onProgress(LocalDevice owner, int stage, long current, long max) {
                // The mailbox request itself never reports cancellation; cancellation is checked
                // once its reply arrives.
                return false;
            }
        });
    }

    /**
     * Returns one command for each request in the mailbox response element, or null when that
     * element is absent or holds no request it knows. Unknown request codes are skipped, and a
     * repeated request adds a repeated command. A malformed nested list throws IOException to the
     * caller.
     */
    private static TLVList readMailbox(TLVList tlv) throws IOException {
        L.d("Reading mailbox: %s", tlv);


        TLVList mailbox_commands = null;
        for (TLVElement tlvElement : tlv) {
            switch (tlvElement.type) {
                // Only the GET_MAILBOX type with the response flag bit set holds the mailbox, and
                // other elements are ignored.
                case TLV.COMMAND_SERVICE_TLV_GET_MAILBOX | TLV.COMMAND_SERVICE_RESPONSE_FLAG:
                    TLVList mailbox_tlvs = new TLVList(tlvElement.value);
                    for (TLVElement mailbox_tlv : mailbox_tlvs) {
                        switch (mailbox_tlv.type) {
                            case TLV.COMMAND_MAILBOX_REQUEST_CODE_TIME:
                                long unix_seconds = (new Date().getTime() / 1000);

                                // current time as little-endian 32-bit seconds
                                byte[] bytes = new byte[4];
                                // Example: 1700000000 seconds is 0x6553F100, stored as 00 F1 53
                                // 65; bits above 32 are dropped.
                                bytes[0] = (byte) (unix_seconds & 0xFF);
                                bytes[1] = (byte) ((unix_seconds >> 8) & 0xFF);
                                bytes[2] = (byte) ((unix_seconds >> 16) & 0xFF);
                                bytes[3] = (byte) ((unix_seconds >> 24) & 0xFF);

                                if (mailbox_commands == null)
                                    mailbox_commands = new TLVList();

                                // add new tlv for current time
                                mailbox_commands.add(new TLVElement(TLV.COMMAND_SERVICE_TLV_SET_TIME, bytes));
                                break;
                            case TLV.COMMAND_MAILBOX_REQUEST_CODE_HOME_AWAY_STATUS:
                                // The home-away reply is a single zero byte, whatever the device
                                // asked for.
                                byte inProcessing[] = {0};
                                if (mailbox_commands == null)
                                    mailbox_commands = new TLVList();

                                mailbox_commands.add(new TLVElement(TLV.COMMAND_SERVICE_TLV_SET_HOME_AWAY_STATUS, inProcessing));
                                break;
                        }
                    }
                    break;
            }
        }

        return mailbox_commands;
    }

    // Task additional/overridable functions.


    @Override
    public String toString() {
        return String.format("Task %d: CheckMail on %s", mID, getEntityId());
    }

    @Override
    public int getType() {
        // Must equal the type passed to the superclass constructor.
        return TASK_TYPE_CHECK_MAIL;
    }

    @Override
    public int getPriority() {
        return TASK_PRIORITY_HIGH;
    }

    /**
     * Retry pause and timeout are both 30 and the rerun pause is 0, in whatever unit the task
     * manager uses.
     */
    @Override
    public long getRetryPause() {return 30;}

    @Override
    public long getTimeout() {
        return 30;
    }

    @Override
    public long getRerunPause() {
        return 0;
    }

    /**
     * A non-valid result from the base class is returned first, and a missing device is invalid.
     * While idle, waiting or failed, the task needs a local device and becomes unnecessary once
     * the local device is the communication-purpose one. While executing it needs only a local
     * device, and any other status stays valid.
     */
    @Override
    public int getValidity() {
        int result = super.getValidity();
        if (result != TASK_VALIDITY_VALID) {
            return result;
        }

        Device device = getDevice();
        if (device == null) {
            L.w("Missing device; Check Mail no longer valid");
            return TASK_VALIDITY_INVALID;
        }

        LocalDevice localDevice = device.getLocalDevice();

        switch (getStatus()) {
            case TASK_STATUS_NONE:
            case TASK_STATUS_WAITING_FOR_DEVICE:
            case TASK_STATUS_FAILED:
                if (localDevice == null) {
                    L.w("Missing local device while waiting; Check Mail no longer valid");
                    return TASK_VALIDITY_INVALID;
                }

                if (localDevice.getMAC().getPurpose() == Model.MACAddress.Purpose.Communication) {
                    /* No need to check mail if the communication radio has connected */
                    L.w("Comm local device while waiting; Check Mail no longer valid");
                    return TASK_VALIDITY_UNNECESSARY;
                }
                break;

            case TASK_STATUS_EXECUTING:
                if (localDevice == null) {
                    L.w("Missing local device while executing; Check Mail no longer valid");
                    return TASK_VALIDITY_INVALID;
                }
                break;
        }

        return TASK_VALIDITY_VALID;
    }
    @Override
    protected void tryConnectCommDevice(Device device) {
        // Do not proactively connect the Comm device
    }

    /**
     * Merges when the other task has the same type and device ID and this task has not already
     * succeeded; the cast assumes that tasks of this type are CheckMail instances.
     */
    @Override
    public boolean mergeTask(Task task) {
        if (task.getType() == getType() && getStatus() != TASK_STATUS_SUCCEEDED) {
            CheckMail other = (CheckMail) task;
            L.v("Checking to merge task %d to %d; %s %s", mID, other.mID, other.mDeviceID.toString(), mDeviceID.toString());
            if (other.mDeviceID.equalsID(mDeviceID)) {
                L.v("Merging!");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasSameTargetAs(Task task) {
        // Same target means the same task type and the same device ID, whatever the status.
        return task.getType() == getType() && ((CheckMail) task).mDeviceID.equalsID(mDeviceID);
    }

    /**
     * While the firmware step runs, any local device is accepted; before that, only the device's
     * setup local device is accepted, compared by reference.
     */
    @Override
    public boolean isValidLocalDevice(LocalDevice localDevice) {
        if (mCheckingVersion) {
            return true;
        }
        Device device = getDevice();
        if (device == null) {
            L.w("Task %s isValidLocalDevice failed due to missing device", this.toString());
            return false;
        }

        return localDevice == device.getSetupDevice();
    }

    /**
     * Is false during the mailbox step and becomes true once that step succeeds and the firmware
     * query starts; onConnect resets it on each connection.
     */
    private boolean mCheckingVersion;

    /**
     * Returns false when the base class refuses the connection or the device is gone. Otherwise it
     * starts the mailbox-then-firmware chain and returns true at once. The task ends through
     * finishTask or failTask from the callbacks.
     */
    @Override
    protected boolean onConnect(final LocalDevice localDevice) {
        if (!super.onConnect(localDevice)) {
            return false;
        }

        final Device device = getDevice();
        if (device == null) {
            return false;
        }

        mCheckingVersion = false;
        final CheckMail self = this;
        CheckMail.run(this, localDevice, device, new Callback() {
            @Override
            public void onSuccess(JSONSerializer data) {
                mCheckingVersion = true;
                CheckFirmware.checkFirmwareVersion(self, device, localDevice, new CheckFirmware.Callback() {
                    @Override
                    public void onSuccess(LocalDevice localDevice, FirmwareVersion currentVersion, FirmwareVersion pendingVersion) {
                        // CheckFirmware has already stored the fetched versions, so the task
                        // finishes with no result data.
                        finishTask(null);
                    }

                    @Override
                    public void onFailure(LocalDevice localDevice, BunnyException e) {
                        failTask(e);
                    }
                });
            }

            @Override
            public void onFailure(BunnyException e) {
                failTask(e);
            }
        });

        return true;
    }
}
