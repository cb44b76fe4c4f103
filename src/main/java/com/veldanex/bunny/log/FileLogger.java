/*
 * File log tree whose threshold can be changed at runtime. With level WARN (5), a DEBUG (3)
 * message meets priority < mLevel and is dropped, while an ERROR (6) message is written.
 */
package com.veldanex.bunny.log;

import com.michaelflisar.lumberjack.FileLoggingSetup;
import com.michaelflisar.lumberjack.FileLoggingTree;
import com.michaelflisar.lumberjack.filter.ILogFilter;

public class FileLogger extends FileLoggingTree {

    private volatile int mLevel;

    public FileLogger(int logLevelThreshold, boolean logTimestamp, FileLoggingSetup setup, ILogFilter filter) {
        super(logTimestamp, setup, filter);
        this.mLevel = logLevelThreshold;
    }

    @Override
    protected void doLog(int priority, String tag, String message, Throwable t) {

        // Filter log priority; level NONE (0) drops every message
        if (mLevel == LogManager.LOG_LEVEL_NONE || priority < mLevel) {
            return;
        }

        super.doLog(priority, tag, message, t);
    }

    protected void setLevel(int level) {
        // Goes straight to the parent's doLog, so the notice bypasses the threshold and is written
        // before the new level takes effect.
        super.doLog(LogManager.LOG_LEVEL_INFO, "logger", "Changing level to " + level, null);
        this.mLevel = level;
    }
}
