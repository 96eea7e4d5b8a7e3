/*
 * Servlet that only passes AvailableQueryEnum.fetch_v2 to its SIDLCVServlet parent constructor.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;

public final class FetchServlet extends SIDLCVServlet {

	private static final long serialVersionUID = 6556245556881122091L;
	
	public FetchServlet() {
		super(AvailableQueryEnum.fetch_v2);
	}

}
