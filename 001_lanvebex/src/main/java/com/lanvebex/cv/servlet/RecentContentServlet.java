/*
 * Binds the recentcontent query kind to the generic CVServlet handling, typed with
 * RecentContentParam; it adds no behaviour of its own.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.federated_search.recent_utils.RecentContentParam;

/**
 * servlet supposed to answer "recent content" queries
 * 
 *
 */
public final class RecentContentServlet extends CVServlet<RecentContentParam>{
	private static final long serialVersionUID = 8811989867285669457L;

	public RecentContentServlet() {
		super(AvailableQueryEnum.recentcontent);
	}

}
