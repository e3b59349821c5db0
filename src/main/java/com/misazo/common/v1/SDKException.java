package com.misazo.common.v1;

/**
 * Thrown when an SDK client can't be built or shut down.
 */
public class SDKException extends Exception {

    public SDKException(Throwable cause) {
        super(cause);
    }

    public SDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
