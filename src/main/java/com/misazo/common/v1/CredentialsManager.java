/*
 * Defines how callers obtain and discard an authorization header value.
 */
package com.misazo.common.v1;

public interface CredentialsManager {

    String getAuthorization() throws CredentialsException;

    void invalidateAuthorization() throws CredentialsException;
}
