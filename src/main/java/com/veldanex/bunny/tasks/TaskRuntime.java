/*
 * Describes when a task should run: never, now (optionally with a timeout), or at a future time.
 * Instances are immutable and are made through the static factories and the shared never constant.
 * TaskRunner reads type, time and timeout to decide whether to start a task and when to wake for
 * its next pass.
 */
package com.veldanex.bunny.tasks;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public class TaskRuntime {
    @Retention(RetentionPolicy.SOURCE)
    public @interface TaskRuntimeType {}

    public static final int TASK_RUNTIME_TYPE_NEVER = 0;
    public static final int TASK_RUNTIME_TYPE_NOW = 1;
    public static final int TASK_RUNTIME_TYPE_FUTURE = 2;

    @TaskRuntimeType
    public final int type;
    /**
     * Set only for FUTURE runtimes; it is null for NEVER and NOW.
     */
    public final Date time;
    /**
     * Set only by nowWithTimeout; for NOW tasks the runner treats it as a time to run the loop
     * again.
     */
    public final Date timeout;

    private TaskRuntime(@TaskRuntimeType int type) {
        this.type = type;
        time = null;
        timeout = null;
    }

    private TaskRuntime(@TaskRuntimeType int type, Date time, Date timeout) {
        this.type = type;
        this.time = time;
        this.timeout = timeout;
    }

    /**
     * A single shared instance; all its fields are final, so callers can't change it.
     */
    public static final TaskRuntime never = new TaskRuntime(TaskRuntime.TASK_RUNTIME_TYPE_NEVER, null, null);

    public static TaskRuntime now() {
        return new TaskRuntime(TASK_RUNTIME_TYPE_NOW);
    }

    public static TaskRuntime nowWithTimeout(long seconds) {
        Date now = new Date();
        // Seconds become milliseconds: 30 seconds from a now of 1000000 ms gives a timeout of
        // 1030000 ms.
        Date timeout = new Date(now.getTime() + (seconds * 1000L));
        return new TaskRuntime(TASK_RUNTIME_TYPE_NOW, null, timeout);
    }

    public static TaskRuntime future(Date time) {
        // time is stored as given; a null time yields a FUTURE runtime that toString reports as
        // having no time.
        return new TaskRuntime(TASK_RUNTIME_TYPE_FUTURE, time, null);
    }

    @Override
    public String toString() {
        switch(this.type) {
            case TASK_RUNTIME_TYPE_NEVER:
                return("Never");
            case TASK_RUNTIME_TYPE_NOW:
                if(this.timeout != null) {
                    return(String.format("Now, with timeout %s", this.timeout.toString()));

                }
                return("Now");
            case TASK_RUNTIME_TYPE_FUTURE:
                if(this.time != null) {
                    return(String.format("Future @ %s", this.time.toString()));
                }
                return("Future; no time specified!");
            default:
                return("Unknown");
        }
    }
}
