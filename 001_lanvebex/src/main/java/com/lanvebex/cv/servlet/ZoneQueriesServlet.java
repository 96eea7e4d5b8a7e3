/*
 * Serves the zone query kind, for 3D zone queries, through SIDLCVServlet with Expand3DQueryParam
 * as its query parameter type.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;

/**
 * servlet supposed to answer 3D zone queries
 * 
 *
 */
public final class ZoneQueriesServlet extends SIDLCVServlet<Expand3DQueryParam>{
	private static final long serialVersionUID = -7753844061700017574L;

	public ZoneQueriesServlet() {
		super(AvailableQueryEnum.zone);
	}

}
