/*
 * Holds the outcome of one task: the task itself, its serialized result and any exception. toJSON
 * turns that outcome into a WritableMap for the React Native bridge.
 */
package com.veldanex.bunny.tasks;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.utility.JSONSerializer;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TaskResult {
    @Retention(RetentionPolicy.SOURCE)
    public @interface TaskResultStatus {}

    /**
     * Integer status codes, with TaskResultStatus as a source-retention marker annotation.
     */
    public static final int TASK_RESULT_STATUS_NONE = 0;
    public static final int TASK_RESULT_STATUS_SUCCESS = 1;
    public static final int TASK_RESULT_STATUS_FAILURE = 2;
    public static final int TASK_RESULT_STATUS_INVALID = 3;

    public final Task task;
    public final JSONSerializer result;
    public final BunnyException exception;


    public TaskResult(Task task, JSONSerializer result, BunnyException exception) {
        this.task = task;
        this.result = result;
        this.exception = exception;
    }

    public WritableMap toJSON() {
        WritableMap json = new WritableNativeMap();

        // toJSON expects result to be non-null. The error key is added only when an exception was
        // stored.
        json.putMap("result", result.toJSON());

        if (exception != null) {
            json.putMap("error", exception.toJSON());
        }

        return json;
    }
}
