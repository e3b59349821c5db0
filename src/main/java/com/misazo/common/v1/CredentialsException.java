package com.misazo.common.v1;

/**
 * Thrown when an authorization can't be had from the credentials server.
 */
public class CredentialsException extends Exception {

    public CredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
