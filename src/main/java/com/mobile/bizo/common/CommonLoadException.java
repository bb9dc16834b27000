package com.mobile.bizo.common;

import java.io.IOException;

/**
 * Content (a picture, a downloaded file) could not be loaded.
 */
public class CommonLoadException extends IOException {

    public CommonLoadException(String message) {
        super(message);
    }

    public CommonLoadException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommonLoadException(Throwable cause) {
        super(cause);
    }
}
