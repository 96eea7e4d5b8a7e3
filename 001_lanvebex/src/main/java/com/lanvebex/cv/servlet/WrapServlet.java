/*
 * Serves the wrap query kind through the SIDL handling of SIDLCVServlet, with WrapQueryParam as
 * its query parameter type.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;

/**
 * servlet supposed to answer wrap queries
 * 
 *
 */
public final class WrapServlet extends SIDLCVServlet<WrapQueryParam> {
	private static final long serialVersionUID = 8252650642174133129L;

	public WrapServlet() {
		super(AvailableQueryEnum.wrap);
	}

}
