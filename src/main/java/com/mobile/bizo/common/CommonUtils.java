package com.mobile.bizo.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtils {

    /** Result of asynchronous work: error is null on success. */
    public interface Callback<T> {
        void onResult(T result, Exception error);
    }

    private CommonUtils() {
    }

    public static String getStackTraceString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
