package com.lanvebex.cv.exception;

/**
 * Exception raised when something goes wrong with the HA search client.
 */
public class HASearchClientException extends CVServletException {
    private static final long serialVersionUID = -4044664533160540922L;

    /**
     * Typed as an HA search client error, unlike the cause-only constructor below.
     */
    public HASearchClientException(String message) {
        super(ExceptionType.CVSERVLET_HASEARCHCLIENT_ERROR, message);
    }

    /**
     * Uses CVServletException(Throwable), so it reports CVSERVLET_GENERIC_ERROR.
     */
    public HASearchClientException(Exception e) {
        super(e);
    }
}
