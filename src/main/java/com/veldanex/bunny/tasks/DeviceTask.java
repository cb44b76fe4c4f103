/*
 * Base for tasks that act on one device, identified by a stored ID, over a local connection to it.
 * start sets the status to waiting for the device, checks that the device and its local device
 * still exist, and asks the comm and setup local devices to connect if they are disconnected. When
 * a connection arrives, onConnect checks that it is one of the device's two local devices, sets
 * the status to executing and claims the connection with the task ID. Subclasses extend onConnect
 * to do their work after that. Every check looks the device up again through getDevice, which
 * subclasses may redirect.
 */
package com.veldanex.bunny.tasks;

import android.database.Cursor;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.config.ConfigManager;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.WritableMap;
import com.michaelflisar.lumberjack.L;

public abstract class DeviceTask extends LocalDeviceTask {

    /**
     * Only the ID is kept, never the Device, so each use looks the device up again and notices
     * when it was deleted.
     */
    protected final ID mDeviceID;

    protected DeviceTask(TaskManager taskManager, int type, Device device) {
        super(taskManager, type, null);
        mDeviceID = device.getID();
    }

    protected DeviceTask(TaskManager taskManager, Cursor entryCursor) throws BunnyException {
        super(taskManager, entryCursor);
        // Rows store the device ID as a string in entity_id; a null there throws code 1001, so a
        // row with no target never becomes a task.
        int columnIndex = entryCursor.getColumnIndex("entity_id");
        if (entryCursor.isNull(columnIndex)) {
            throw new BunnyException(1001,
                    "missing entity_id on DeviceTask cursor");
        }
        String entityIdString = entryCursor.getString(columnIndex);
        mDeviceID = new ID(entityIdString);
    }

    @Override
    public String getEntityId() { return mDeviceID.toString(); }

    @Override
    public ID getLocationId() {
        Device device = getDevice();
        if (device == null) {
            L.e("Task %s has no location due to missing device", toString());
            return null;
        }
        return device.getLocation().getID();
    }

    @Override
    public boolean isAvailable() {
        Device device = getDevice();
        if (device == null) {
            L.e("Task %s unavailable due to missing device", toString());
            return false;
        }

        // do we have a local connection that works? If not, we're not available
        LocalDevice localDevice = device.getLocalDevice();
        if (localDevice == null) {
            L.e("Task %s unavailable due to missing local device", toString());
            return false;
        }

        // For example, a local device that is neither this device's comm device nor its setup
        // device fails here.
        if (!isValidLocalDevice(localDevice)) {
            L.e("Task %s unavailable due to only local device being invalid: %s",
                    toString(), localDevice.toString());
            return false;
        }

        return true;
    }

    public Device getDevice() {
        return ConfigManager.getInstance().deviceById(mDeviceID);
    }

    @Override
    public WritableMap toJSON() {
        WritableMap map = super.toJSON();
        // Adds the device ID under deviceId to the base JSON.
        map.putString("deviceId", mDeviceID.toString());
        return map;
    }

    @Override
    public boolean start() {
        int status = getStatus();
        L.v("DeviceTask.start: %s %d", toString(), status);
        // an already connecting task keeps connecting but does not count as started
        boolean started = true;
        // NONE, FAILED and PENDED call onStart, switch to waiting and return true. EXECUTING,
        // SUCCEEDED and any unlisted status return false with no side effects.
        switch (status) {
            case TASK_STATUS_WAITING_FOR_DEVICE:
                started = false;
                break;
            case TASK_STATUS_EXECUTING:
            case TASK_STATUS_SUCCEEDED:
                return false;
            case TASK_STATUS_NONE:
            case TASK_STATUS_FAILED:
            case TASK_STATUS_PENDED:
                onStart();
                setStatus(TASK_STATUS_WAITING_FOR_DEVICE);
                L.i("DeviceTask.starting waiting");
                break;
            default:
                return false;
        }

        // we may have been waiting while the device was deleted
        Device device = getDevice();
        // Any failure here or below fails the task, so even an already waiting task ends instead
        // of waiting forever.
        if (device == null) {
            failTask(
                    new BunnyException(
                            1001, "device no longer available"));
            return false;
        }

        if (device.getLocalDevice() == null) {
            failTask(
                    new BunnyException(
                            1001, "local device no longer available"));
            return false;
        }

        updateProgress(10, "connecting");

        // Both connections are tried. Each is connected only from the disconnected or
        // disconnecting state, so a connection already open or opening is left alone.
        tryConnectCommDevice(device);
        tryConnectSetupDevice(device);

        return started;
    }

    protected void tryConnectCommDevice(Device device) {
        LocalDevice commDevice = device.getCommDevice();
        if (commDevice != null) {
            int state = commDevice.getState();
            if (state == LocalDevice.LOCAL_DEVICE_STATE_DISCONNECTED ||
                    state == LocalDevice.LOCAL_DEVICE_STATE_DISCONNECTING) {
                commDevice.connect();
            }
        }
    }

    protected void tryConnectSetupDevice(Device device) {
        LocalDevice setupDevice = device.getSetupDevice();
        if (setupDevice != null) {
            int state = setupDevice.getState();
            if (state == LocalDevice.LOCAL_DEVICE_STATE_DISCONNECTED ||
                    state == LocalDevice.LOCAL_DEVICE_STATE_DISCONNECTING) {
                setupDevice.connect();
            }
        }
    }

    @Override
    public boolean isValidLocalDevice(LocalDevice localDevice) {
        Device device = getDevice();
        if (device == null) {
            L.w("Task %s isValidLocalDevice failed due to missing device", toString());
            return false;
        }
        // Compares by reference, so only the exact instances this device holds as comm or setup
        // device pass.
        return (localDevice == device.getCommDevice() ||
                localDevice == device.getSetupDevice());
    }

    @Override
    protected boolean onConnect(LocalDevice localDevice) {
        Device device = getDevice();
        if (device == null) {
            L.w("DeviceTask %s onConnect failed due to missing device", toString());
            failTask(
                    new BunnyException(
                            1001, "device no longer available"));
            return false;
        }
        if (!isValidLocalDevice(localDevice)) {
            L.w("DeviceTask %s onConnect not valid localDevice %s for device %s",
                    toString(), localDevice.toString(), device.toString());
            // A local device from another device is declined without failing the task, so the task
            // keeps waiting for its own.
            return false;
        }
        setStatus(TASK_STATUS_EXECUTING);

        L.d("Claiming local device %s for task %d", localDevice.toString(), mID);
        // The task ID is stored on the local device after the status becomes executing, so the
        // task is already executing when it claims the connection.
        localDevice.setTaskId(mID);

        return true;
    }

    @Override
    protected boolean readMAC() { return false; }
}
