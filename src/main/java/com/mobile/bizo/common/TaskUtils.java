package com.mobile.bizo.common;

public class TaskUtils {

    /** Completion of a background task: error is null on success. */
    public interface Callback<T> {
        void onComplete(T result, Exception error);
    }

    private TaskUtils() {
    }
}
