/*
 * Binds the multiexpand query kind to the SIDL-based handling inherited from SIDLCVServlet, typed
 * with MultiExpandQueryParam.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.query_param.multiexpand.MultiExpandQueryParam;

/**
 * servlet supposed to answer multiexpand queries
 *
 */
public final class MultiExpandServlet extends SIDLCVServlet<MultiExpandQueryParam> {
	private static final long serialVersionUID = 8252650642174133128L;
	
	public MultiExpandServlet() {
		super(AvailableQueryEnum.multiexpand);
	}

}
