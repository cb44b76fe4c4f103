/*
 * Declares a local-device task keyed by a hardware MAC that reports the fetch-log type, no
 * location, a rerun pause of 0, a retry pause of 30 and a timeout of 60. All connection and start
 * behaviour comes from LocalDeviceTask.
 */
package com.veldanex.bunny.tasks;

import android.database.Cursor;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.utility.ID;

public class FetchLog extends LocalDeviceTask {
    public FetchLog(TaskManager tm, HardwareMAC mac) {
        super(tm, TASK_TYPE_FETCH_LOG, mac);
    }

    public FetchLog(TaskManager tm, Cursor cursor) throws BunnyException {
        super(tm, cursor);
    }

    @Override
    public ID getLocationId() {
        return null;
    }

    @Override
    public long getRerunPause() {
        return 0;
    }

    @Override
    public long getRetryPause() {
        return 30L;
    }

    @Override
    public long getTimeout() {
        return 60L;
    }

    @Override
    public int getType() {
        return TASK_TYPE_FETCH_LOG;
    }

}
