/*
 * Turns device updates into tasks. When an update touches fields that matter to tasks, a fresh
 * TaskQueue is filled from the device's state. The queue is passed to the task manager and run
 * only if it is non-empty. Sensor updates are ignored.
 */
package com.veldanex.bunny.tasks;

import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.model.Sensor;
import com.michaelflisar.lumberjack.L;

public class TaskManagerDeviceListener implements DeviceManager.Listener {
    private final TaskManager mTaskManager;

    public TaskManagerDeviceListener(TaskManager taskManager) {
        mTaskManager = taskManager;
    }

    @Override
    public void deviceUpdated(final DeviceManager manager, final Device device, final int which) {
        // Only fields relevant to tasks trigger a check
        if((which & 0x1519) != 0) {
            L.d("Device %s updated important fields %d; checking tasks...", device, which);
            // The queue stays empty when the device is neither deleted nor tied to a local device,
            // and nothing is sent then.
            TaskQueue tq = new TaskQueue();
            tq.addTasks(device);

            if(tq.size() > 0) {
                mTaskManager.addTasks(tq);
                mTaskManager.runTasks();
            }
        }
    }

    @Override
    public void sensorUpdated(final DeviceManager manager, final Sensor sensor) {

    }
}
