// Stand-in for Google Play services' Task: the result of an asynchronous call. Every stand-in
// task is already complete when it is handed out (see Tasks).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import javax.annotation.Nullable;

public class Task<TResult> {
    private final @Nullable TResult mResult;
    private final @Nullable Exception mException;

    Task(@Nullable TResult result, @Nullable Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    /**
     * Throws, with the failure as its cause, when the task failed.
     */
    public TResult getResult() {
        if (mException != null) {
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    /**
     * A successful task calls the listener on the main thread, after this call returns, as Play
     * services does.
     */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (mException == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
        }
        return this;
    }
}
