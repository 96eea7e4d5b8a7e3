/*
 * Checked exception for a rejected query, tagged CVSERVLET_INVALID_QUERY_ERROR, that also sets the
 * inherited httpStatusCode. Constructors without an explicit code default it to 400, and the
 * others store the caller's code as given.
 */
package com.lanvebex.cv.exception;

/**
 * Indicates the client that the query is invalid. This is linked in certain
 * cases with an HTTP code.
 */
public class InvalidQueryException extends CVServletException {

    private static final long serialVersionUID = -6440924045331605462L;

    public InvalidQueryException(String message) {
        super(ExceptionType.CVSERVLET_INVALID_QUERY_ERROR, message);
        this.httpStatusCode = 400;
    }

    public InvalidQueryException(String message, Exception e) {
        super(ExceptionType.CVSERVLET_INVALID_QUERY_ERROR, message, e);
        this.httpStatusCode = 400;
    }

    /**
     * The code is not range-checked, so any int is kept unchanged.
     */
    public InvalidQueryException(String message, int httpStatusCode) {
        super(ExceptionType.CVSERVLET_INVALID_QUERY_ERROR, message);
        this.httpStatusCode = httpStatusCode;
    }

    public InvalidQueryException(String message, Exception e, int httpStatusCode) {
        super(ExceptionType.CVSERVLET_INVALID_QUERY_ERROR, message, e);
        this.httpStatusCode = httpStatusCode;
    }
}
