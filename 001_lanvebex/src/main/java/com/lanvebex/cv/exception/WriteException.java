/*
 * Unchecked exception tagged CVSERVLET_WRITE_ERROR that carries a message but no cause.
 */
package com.lanvebex.cv.exception;

/**
 * Raised on an invalid write.
 */
public class WriteException extends CVServletRuntimeException {
    private static final long serialVersionUID = 6960076832444127649L;

    public WriteException(String message) {
        super(ExceptionType.CVSERVLET_WRITE_ERROR, message);
    }
}
