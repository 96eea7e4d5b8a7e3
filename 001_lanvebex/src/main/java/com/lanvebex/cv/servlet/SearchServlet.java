/*
 * Binds the federatedsearch query kind to CVServlet, typed with SearchQueryParam; all request
 * handling is inherited.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;

/**
 * servlet supposed to answer federated search queries
 * 
 *
 */
public final class SearchServlet extends CVServlet<SearchQueryParam>{
	private static final long serialVersionUID = 1801297828866152575L;

	public SearchServlet() {
		super(AvailableQueryEnum.federatedsearch);
	}
	
}
