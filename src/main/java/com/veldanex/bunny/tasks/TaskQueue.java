/*
 * Builds the list of tasks one Device needs right now, judged from its deleted flag, its local
 * device and its status. Callers create a queue, call addTasks, and hand the queue to the task
 * manager only when it is non-empty. Every task made here receives the task manager singleton that
 * was captured when the queue was constructed.
 */
package com.veldanex.bunny.tasks;

import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;

public class TaskQueue extends ArrayList<Task> {

    /**
     * Read from the singleton once per queue, at construction, and passed to every task built by
     * addTasks.
     */
    TaskManager mTaskManager = TaskManager.getInstance();

    /**
     * Constructs an empty list.
     */
    public TaskQueue() {
        // Starts with capacity zero; the list grows on the first add.
        super(0);
    }

    /**
     * Constructs an empty list with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity of the list
     * @throws IllegalArgumentException if the specified initial capacity
     *                                  is negative
     */
    public TaskQueue(int initialCapacity) {
        super(initialCapacity);
    }

    public void addTasks(Device d) {
        // Add tasks for the device based on its status
        L.v("Checking tasks for device %s", d.toString());

        // A deleted device gets only a deprovision task, whether or not it has a local device, and
        // no other check runs.
        if(d.isDeleted()) {
            L.v("Device %s needs to be deprovisioned", d.toString());
            this.add(new DeprovisionDevice(mTaskManager, d));
            return;
        }

        LocalDevice ld = d.getLocalDevice();
        // A device that is not deleted but has no local device gets no tasks, so the queue stays
        // empty.
        if (ld == null) {
            return;
        }

        L.v("Device %s has LocalDevice %s and status %d", d.toString(), ld.toString(), d.getStatus());

        // Unconfigured devices get only UpdateConfig, configured ones go through the checks below,
        // and any other status adds nothing.
        switch (d.getStatus()) {
            case Device.STATUS_UNCONFIGURED:
                L.d("Device needs reconfiguring: %s ", d.getID().toString());
                this.add(new UpdateConfig(mTaskManager, d));
                break;
            case Device.STATUS_CONFIGURED:
                // A mail check or config update is queued alone
                if (CheckMail.needsMailCheck(d)) {
                    L.d("Device %s needs mail checked", d.toString());
                    this.add(new CheckMail(mTaskManager, d));
                    break;
                }
                if (UpdateConfig.needsConfigUpdate(d)) {
                    L.d("Device %s needs config update", d.toString());
                    this.add(new UpdateConfig(mTaskManager, d));
                    break;
                }
                // From here on the tasks accumulate. A configured device with no mail or config
                // work may get fetch, upgrade and version-note tasks in the same queue.
                if(FetchEvents.needsFetch(d)) {
                    L.d("Device %s needs to fetch events", d.toString());
                    this.add(new FetchEvents(mTaskManager, d));
                }
                // needsUpgrade returns the task itself, or null when no upgrade is due, unlike the
                // boolean checks around it.
                UpgradeFirmware uf = UpgradeFirmware.needsUpgrade(mTaskManager, d);
                if(uf != null) {
                    L.d("Device %s firmware needs upgrading", d.toString());
                    this.add(uf);
                }
                if(NoteSoftwareVersion.needsNote(d)) {
                    L.d("Device %s firmware version needs noting", d.toString());
                    this.add(new NoteSoftwareVersion(mTaskManager, d));
                }
                break;
            default:
                break;
        }
    }

}
