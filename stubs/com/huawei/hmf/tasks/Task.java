// Stand-in for HMF's Task (com.huawei.hmf.tasks), which can't be had here: the outcome of one Wear Engine call,
// a result or an exception. The Wear Engine stand-in settles each task when it is made; its listeners run on
// the main looper, as the real SDK's do.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
