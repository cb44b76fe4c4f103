/*
 * Base for tasks bound to one Bluetooth local device identified by a hardware MAC. The MAC comes
 * from the constructor or from the cursor's entity_id column, unless a subclass's readMAC returns
 * false. start checks the task status, marks the task waiting for the device and connects a
 * disconnected device. onConnect then claims the device by MAC and sets the task executing.
 * Subclasses send commands and use checkCancelled, checkResponseCode and the failure helpers while
 * handling replies, and cancel disconnects the device again.
 */
package com.veldanex.bunny.tasks;

import android.database.Cursor;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.bluetooth.BluetoothStateManager;
import com.veldanex.bunny.bubbles.TLV;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.localdevice.LocalDeviceManager;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.protocol.Model;
import com.facebook.react.bridge.WritableMap;
import com.michaelflisar.lumberjack.L;

import java.io.UnsupportedEncodingException;

public abstract class LocalDeviceTask extends Task {
    /**
     * Null only when readMAC returned false; getEntityId and isValidLocalDevice dereference it, so
     * they need a MAC.
     */
    private final HardwareMAC mMAC;

    protected LocalDeviceTask(TaskManager tm, int taskType, HardwareMAC mac) {
        super(taskType, tm);

        mMAC = mac;
    }

    protected LocalDeviceTask(TaskManager tm, Cursor cursor) throws BunnyException {
        super(tm, cursor);

        // A MAC-reading task must have a non-null entity_id, whose text is parsed as a Bluetooth
        // MAC.
        if (readMAC()) {
            int columnIndex;
            columnIndex = cursor.getColumnIndex("entity_id");
            if (cursor.isNull(columnIndex)) {
                throw new BunnyException(1001, "missing entity_id on LocalDeviceTask cursor");
            }
            String mac = cursor.getString(columnIndex);

            mMAC = new HardwareMAC(Model.MACAddress.Type.Bluetooth, mac);
        } else {
            mMAC = null;
        }
    }

    @Override
    public String getEntityId() {
        return mMAC.toString();
    }

    @Override
    public boolean isValidLocalDevice(LocalDevice localDevice) {
        return mMAC.equals(localDevice.getMAC());
    }

    @Override
    public boolean isAvailable() {
        int state = BluetoothStateManager.getInstance().getState();
        // The task is available only when the Bluetooth state is the supported one and a local
        // device with this MAC is currently known.
        if (state != BluetoothStateManager.BLUETOOTH_STATE_SUPPORTED) {
            L.v("Task %s unavailable due to disabled Bluetooth", toString());
            return false;
        }

        if (LocalDeviceManager.getInstance().getLocalDeviceByMAC(mMAC) == null) {
            L.v("Task %s unavailable due to missing device", toString());
            return false;
        }

        return true;
    }

    @Override
    public boolean start() {
        boolean started = true;

        L.v("LocalDeviceTask.start %s", toString());
        // New, failed or pended tasks run onStart and then wait for the device. A task already
        // waiting returns false but still reaches the device check below. Any other status returns
        // false at once without touching the device.
        switch(getStatus()) {
            case TASK_STATUS_NONE:
            case TASK_STATUS_FAILED:
            case TASK_STATUS_PENDED:
                L.i("LocalDeviceTask.starting %s", toString());
                onStart();
                setStatus(TASK_STATUS_WAITING_FOR_DEVICE);
                break;
            case TASK_STATUS_WAITING_FOR_DEVICE:
                started = false;
                break;
            default:
                return false;
        }

        // check if there's a local device waiting
        LocalDevice localDevice = LocalDeviceManager.getInstance().getLocalDeviceByMAC(mMAC);
        if (localDevice == null) {
            failTask(new BunnyException(1001, "local device no longer available"));
            // this is fatal
            return false;
        }

        // if it's idle or in error, connect
        int state = localDevice.getState();
        // A device in any other state is left alone, so the task waits for its existing
        // connection.
        if (state == LocalDevice.LOCAL_DEVICE_STATE_DISCONNECTED || state == LocalDevice.LOCAL_DEVICE_STATE_DISCONNECTING) {
            localDevice.connect();
        }

        return started;
    }

    @Override
    protected void cancel() {
        super.cancel();

        // disconnect the local device this task was using, if it's still around
        LocalDevice localDevice = LocalDeviceManager.getInstance().getLocalDeviceByMAC(mMAC);
        if (localDevice != null) {
            localDevice.disconnect();
        }

    }

    @Override
    protected boolean onConnect(LocalDevice localDevice) {
        // Other devices are rejected without being claimed. On a match, the device records this
        // task id before the status changes to executing.
        if (!localDevice.getMAC().equals(mMAC)) {
            return false;
        }
        L.v("Claiming local device %s for task %d", localDevice.toString(), mID);

        localDevice.setTaskId(mID);
        setStatus(TASK_STATUS_EXECUTING);

        return true;
    }

    /**
     * Cancellation is checked before timeout; either one returns true and is logged with the
     * device.
     */
    protected boolean checkCancelled(LocalDevice localDevice) {
        if (isCancelled()) {
            L.i("Task %s on %s has been cancelled", toString(), localDevice.toString());
            return true;
        }
        if (isTimedOut()) {
            L.i("Task %s on %s has timed out", toString(), localDevice.toString());
            return true;
        }
        return false;
    }

    protected void checkResponseCode(TLVList response) throws BunnyException {
        String errorMessage = null;
        for (TLVElement e : response) {
            // Only the low eight bits of each type are compared, and every element is read before
            // any throw, so the last text-setting element decides the message. For example,
            // message x followed by an error-with-message code gives x, while x followed by an
            // invalid-command code gives invalid command. A message element sets the text whatever
            // the code, and an empty list returns normally.
            switch(e.type & 0xff) {
                // return code
                case TLV.COMMAND_SERVICE_TLV_RETURN_CODE: {
                    if (e.value.length == 0) {
                        // An empty return-code value throws at once, before later elements are
                        // read.
                        throw new BunnyException(1001, "too short return code");
                    }

                    switch (e.value[0] & 0xff) {
                        case TLV.COMMAND_SERVICE_RETURN_CODE_SUCCESS:
                            break;
                        case TLV.COMMAND_SERVICE_RETURN_CODE_INVALID_CMD:
                            errorMessage = "invalid command";
                            break;
                        case TLV.COMMAND_SERVICE_RETURN_CODE_INVALID_STATE:
                            errorMessage = "invalid state";
                            break;
                        case TLV.COMMAND_SERVICE_RETURN_CODE_SIG_CHECK_FAIL:
                            errorMessage = "invalid signature";
                            break;
                        case TLV.COMMAND_SERVICE_RETURN_CODE_ERROR:
                            errorMessage = "service error";
                            break;
                        case TLV.COMMAND_SERVICE_RETURN_CODE_ERROR_WITH_MSG:
                            if (errorMessage == null) {
                                errorMessage = "service error";
                            }
                            break;
                        default:
                            errorMessage = "service unknown response code";
                            break;
                    }
                    break;
                }
                // output text
                case TLV.COMMAND_SERVICE_TLV_RETURN_MESSAGE: {
                    try {
                        // UTF-8 is a standard Java charset, so the catch path only prints a trace.
                        errorMessage = new String(e.value, "UTF-8");
                    } catch (UnsupportedEncodingException e2) {
                        e2.printStackTrace();
                    }
                    break;
                }
            }
        }

        if (errorMessage != null) {
            throw new BunnyException(1001, errorMessage);
        }
    }

    /**
     * Each helper fails the task with a fixed message; fetchEvents calls two of them for reply
     * kinds it does not expect.
     */
    protected void unexpectedMessage() {
        failTask(new BunnyException(1001, "unexpected message"));
    }

    protected void unexpectedLocalMessage() {
        failTask(new BunnyException(1001, "unexpected local message"));
    }

    protected void unexpectedAPIResponse() {
        failTask(new BunnyException(1001, "unexpected API Response"));
    }

    protected void cancelledOrTimedOut() {
        failTask(new BunnyException(1001, "cancelled"));
    }

    protected void cancelledNetwork() {
        failTask(new BunnyException(1001, "network failure"));
    }

    @Override
    public WritableMap toJSON() {
        WritableMap map = super.toJSON();

        if (mMAC != null) {
            map.putString("localDeviceId", mMAC.toString());
        } else {
            map.putNull("localDeviceId");
        }

        return map;
    }

    /**
     * Hook read by the Cursor constructor; returning false skips the entity_id column and leaves
     * mMAC null.
     */
    protected boolean readMAC() {
        return true;
    }

    public boolean requiresConnection() {
        return true;
    }
}
