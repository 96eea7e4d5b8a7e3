package com.lanvebex.cv.exception;

public class CloudviewException extends CVServletException {
	public CloudviewException(String message) {
		super(ExceptionType.CVSERVLET_CLOUDVIEW_ERROR, message);
	}

	public CloudviewException(Exception e) {
		// Wrapped exceptions report the Cloudview error, not the generic one that super(e) sets.
		super(ExceptionType.CVSERVLET_CLOUDVIEW_ERROR, e);
	}
}
