/*
 * Serves the progressiveexpand_v2 query kind through SIDLCVServlet, with its query parameter typed
 * as a plain String.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;

/**
 * progressiveexpand queries will be served here.
 * 
 *
 */
public final class ProgressiveExpandServletV2 extends SIDLCVServlet<String> {
	private static final long serialVersionUID = -7753844061700017576L;
	
	public ProgressiveExpandServletV2() {
		super(AvailableQueryEnum.progressiveexpand_v2);
	}

}
