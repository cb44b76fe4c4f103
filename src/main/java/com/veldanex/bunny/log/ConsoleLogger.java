/*
 * Console log tree whose minimum priority can be changed while the app runs; priorities are
 * compared against LogManager's level numbers.
 */
package com.veldanex.bunny.log;

import com.michaelflisar.lumberjack.filter.ILogFilter;

import timber.log.ConsoleTree;

public class ConsoleLogger extends ConsoleTree {

    /**
     * Volatile, so a level set on one thread is seen by logging threads.
     */
    private volatile int mLevel;

    public ConsoleLogger(int logLevelThreshold, boolean showClass, boolean showMethod, ILogFilter logFilter) {
        super(showClass, showMethod, logFilter);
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
        // Calls the parent directly, skipping this class's filter, so the change notice appears
        // whatever the old level was.
        super.doLog(LogManager.LOG_LEVEL_INFO, "logger", "Changing level to " + level, null);
        this.mLevel = level;
    }
}
