/*
 * Signals expansion errors under the CLOUDVIEW_ERROR category, optionally with a finer Type. Typed
 * constructors also copy the Type's HTTP status onto the inherited httpStatusCode.
 */
package com.lanvebex.cv.exception;

import com.lanvebex.federated_search.exceptions.ExceptionType;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

public class ExpandCloudviewException extends FederatedSearchException {
	
	public enum Type {
		
		GENERIC_ERROR,
		UNKNONW_ERROR,
		MALFORMED_QUERY,
		INVALID_INTERNAL_GRAPH,
		INVALID_ROOT(400),
		INVALID_VOLUME_FILTER(400),
		INVALID_CONFIG_FILTER(400),
		INVALID_PATH_QUERY, 
		UNEXPECTED_ERROR, 
		INVALID_CUT_PATH_QUERY;
		
		/**
		 * Cached copy of values(), so getErrorType doesn't allocate a new array per call.
		 */
		private static final Type[] values=Type.values();
		private final int httpStatusCode;
		
		/**
		 * Constants declared without an argument get 500; only the three INVALID_* root and filter
		 * types get 400.
		 */
		private Type() {
			httpStatusCode=500;
		}
		
		private Type(int httpStatusCode) {
			this.httpStatusCode=httpStatusCode;
		}
		
		public int getHttpStatusCode() {
			return httpStatusCode;
		}
		
		/**
		 * An out-of-range index falls back to GENERIC_ERROR: -1 or 10 yields GENERIC_ERROR, while
		 * 4 yields INVALID_ROOT.
		 */
		public static Type getErrorType(int index) {
			if (index>=0 && index<values.length) {
				return values[index];
			}
			else {
				return Type.GENERIC_ERROR;
			}
		}

	}
	
	public ExpandCloudviewException(Type type,String message) {
		super(new String[] {ExceptionType.CLOUDVIEW_ERROR.name(),type.name()},message);
		// Assigned after super because the superclass constructor is given no status.
		super.httpStatusCode=type.getHttpStatusCode();
	}
	
	public ExpandCloudviewException(Type type,Exception e) {
		super(new String[] {ExceptionType.CLOUDVIEW_ERROR.name(),type.name()},e);
		super.httpStatusCode=type.getHttpStatusCode();
	}

	public ExpandCloudviewException(String message) {
		super(ExceptionType.CLOUDVIEW_ERROR.name(),message);
	}
	
	public ExpandCloudviewException(Exception e) {
		super(ExceptionType.CLOUDVIEW_ERROR.name(),e);
	}
}
