/*
 * Unchecked exception tagged CVSERVLET_BASE_SECURITY_ERROR, with an optional cause; writeJSON
 * reports that tag as the error name.
 */
package com.lanvebex.cv.exception;

public class BaseSecurityException extends CVServletRuntimeException {
    private static final long serialVersionUID = -2395510578470434236L;

    public BaseSecurityException(String message) {
        super(ExceptionType.CVSERVLET_BASE_SECURITY_ERROR, message);
    }

    public BaseSecurityException(String message, Exception e) {
        super(ExceptionType.CVSERVLET_BASE_SECURITY_ERROR, message, e);
    }
}
