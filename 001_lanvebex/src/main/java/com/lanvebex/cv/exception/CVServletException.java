/*
 * Checked base exception for the plugin, built on FederatedSearchException. Each constructor
 * passes an ExceptionType constant's name up as the error code. The public constructors always use
 * CVSERVLET_GENERIC_ERROR, while subclasses choose a specific type through the protected ones.
 */
package com.lanvebex.cv.exception;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;

/**
 * The most generic exception in the plugin.
 */
public class CVServletException extends FederatedSearchException {

    private static final long serialVersionUID = 5646452376906945378L;

    public CVServletException(String msg) {
        super(ExceptionType.CVSERVLET_GENERIC_ERROR.name(), msg);
    }

    protected CVServletException(ExceptionType errorType, String msg, Throwable e) {
        super(errorType.name(), msg, e);
    }

    protected CVServletException(ExceptionType errorType, String msg) {
        super(errorType.name(), msg);
    }

    protected CVServletException(ExceptionType errorType, Throwable e) {
        super(errorType.name(), e);
    }

    public CVServletException(Throwable e) {
        super(ExceptionType.CVSERVLET_GENERIC_ERROR.name(), e);
    }
}
