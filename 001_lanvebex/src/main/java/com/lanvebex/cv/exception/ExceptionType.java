package com.lanvebex.cv.exception;

/**
 * Type of all the exception that can be raised by the plugin.
 */
public enum ExceptionType {
    /**
     * Constant names are sent as error codes through name(), so renaming one changes what clients
     * receive.
     */
    CVSERVLET_GENERIC_ERROR,
    CVSERVLET_WRITE_ERROR,
    CVSERVLET_BASE_SECURITY_ERROR,
    CVSERVLET_INVALID_QUERY_ERROR,
    CVSERVLET_INVALID_QUERY_PARAMETER_ERROR,
    CVSERVLET_MATRIX_CONTEXT_ERROR,
    CVSERVLET_INDEXING_DATE_ERROR,
    CVSERVLET_HASEARCHCLIENT_ERROR,
    CVSERVLET_CLOUDVIEW_ERROR;
}
