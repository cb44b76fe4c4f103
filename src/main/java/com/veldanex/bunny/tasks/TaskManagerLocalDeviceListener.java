/*
 * Reacts to local device events by asking the task manager to run. On a connection, or on an
 * update to task-relevant fields, it first builds tasks for the Device that matches by MAC. Expiry
 * and disconnection always trigger a run. onConnected runs even when no task was queued, whereas
 * onUpdated runs only after queuing something.
 */
package com.veldanex.bunny.tasks;

import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.localdevice.LocalDeviceManager;
import com.michaelflisar.lumberjack.L;

public class TaskManagerLocalDeviceListener implements LocalDeviceManager.Listener {
    private final TaskManager mTaskManager;

    public TaskManagerLocalDeviceListener(TaskManager taskManager) {
        mTaskManager = taskManager;
    }

    @Override
    public void onDiscovered(LocalDeviceManager manager, LocalDevice device) {
        switch(device.getState()) {
            // Only a discovered device that is disconnected triggers a run.
            case LocalDevice.LOCAL_DEVICE_STATE_DISCONNECTED:
                mTaskManager.runTasks();
                break;
            default:
                break;
        }
    }

    @Override
    public void onExpired(LocalDeviceManager manager, LocalDevice device) {
        mTaskManager.runTasks();
    }

    @Override
    public void onConnected(LocalDeviceManager manager, LocalDevice device) {
        // See if there is a Device for this Local Device and check for tasks
        if (device.getMAC() == null) {
            return;
        }

        // The lookup goes through the DeviceManager singleton, not the LocalDeviceManager passed
        // in.
        Device d = DeviceManager.getInstance().getDeviceByMAC(device.getMAC());
        if (d != null) {
            TaskQueue tq = new TaskQueue(0);
            tq.addTasks(d);

            if (tq.size() > 0) {
                mTaskManager.addTasks(tq);
            }
        }

        // Runs even when no Device matched or no task was added, so the queue is re-checked after
        // every connection that has a MAC.
        mTaskManager.runTasks();
    }

    @Override
    public void onDisconnected(LocalDeviceManager manager, LocalDevice device) {
        mTaskManager.runTasks();
    }

    @Override
    public void onTapped(LocalDeviceManager manager, LocalDevice device) {

    }

    @Override
    public void onUpdated(LocalDeviceManager manager, LocalDevice device, int which) {
        // Only fields relevant to tasks trigger a check
        if((which & 0xb) != 0) {
            L.d("Local Device %s updated important fields %d; checking tasks...", device, which);

            // This is the same MAC guard as in onConnected. Here a failed guard means nothing runs
            // at all.
            if (device.getMAC() == null) {
                return;
            }

            Device d = DeviceManager.getInstance().getDeviceByMAC(device.getMAC());
            if (d != null) {
                TaskQueue tq = new TaskQueue(0);
                tq.addTasks(d);
                if (tq.size() > 0) {
                    mTaskManager.addTasks(tq);
                    mTaskManager.runTasks();
                }
            }
        }
    }
}
