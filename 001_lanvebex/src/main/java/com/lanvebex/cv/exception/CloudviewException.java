package com.lanvebex.cv.exception;

public class CloudviewException extends CVServletException {
	public CloudviewException(String message) {
		super(ExceptionType.CVSERVLET_CLOUDVIEW_ERROR, message);
	}

	public CloudviewException(Exception e) {
		// super(e) sets its own error type, so it is overwritten here to make wrapped exceptions
		// report the Cloudview error.
		super(e);
		this.errorType =  ExceptionType.CVSERVLET_CLOUDVIEW_ERROR;
	}
}
