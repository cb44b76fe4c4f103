/*
 * Bridges Bluetooth events to the task manager: a change of adapter state can ask it to run its
 * tasks, while the four device-manager callbacks leave the task list untouched. One object serves
 * both listener interfaces.
 */
package com.veldanex.bunny.tasks;

import com.veldanex.bunny.bluetooth.BluetoothDevice;
import com.veldanex.bunny.bluetooth.BluetoothDeviceManager;
import com.veldanex.bunny.bluetooth.BluetoothStateManager;

public class TaskManagerBluetoothListener implements BluetoothStateManager.Listener, BluetoothDeviceManager.Listener {
    /**
     * The task manager handed in at construction; every run request goes through it.
     */
    private final TaskManager mTaskManager;

    public TaskManagerBluetoothListener(TaskManager taskManager) {
        mTaskManager = taskManager;
    }

    @Override
    public void onBluetoothChangedState(BluetoothStateManager manager, int state) {
        switch(state) {
            // Only the supported and off states trigger a run. Every other state is ignored.
            case BluetoothStateManager.BLUETOOTH_STATE_SUPPORTED:
            case BluetoothStateManager.BLUETOOTH_STATE_OFF:
                // Only a run is requested here; unlike the device listeners, no TaskQueue is built
                // and nothing is added.
                mTaskManager.runTasks();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDiscoveredBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device) {

    }

    @Override
    public void onUpdatedBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device, int which) {

    }

    @Override
    public void onTappedBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device) {

    }

    @Override
    public void onExpiredBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device) {

    }
}
