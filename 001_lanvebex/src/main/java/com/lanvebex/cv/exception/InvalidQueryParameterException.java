/*
 * Checked exception for a bad query parameter. Both constructors tag it
 * CVSERVLET_INVALID_QUERY_ERROR and, unlike InvalidQueryException, leave httpStatusCode untouched.
 */
package com.lanvebex.cv.exception;

/**
 * Indicates the client that the query parameter is invalid.
 */
public class InvalidQueryParameterException extends CVServletException {

    private static final long serialVersionUID = -3678655101303941942L;

    public InvalidQueryParameterException(String message) {
        super(ExceptionType.CVSERVLET_INVALID_QUERY_ERROR, message);
    }

    public InvalidQueryParameterException(Exception e) {
        super(ExceptionType.CVSERVLET_INVALID_QUERY_ERROR, e);
    }
}
