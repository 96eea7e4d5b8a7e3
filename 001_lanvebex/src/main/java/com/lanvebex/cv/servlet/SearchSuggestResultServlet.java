/*
 * Binds the federatedsuggestresult query kind to CVServlet with SuggestResultQueryParam; apart
 * from its serialVersionUID it declares only the constructor.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.federated_search.search_utils.query.SuggestResultQueryParam;

/**
 * servlet supposed to answer federated suggest result queries
 * 
 *
 */
public final class SearchSuggestResultServlet extends CVServlet<SuggestResultQueryParam> {
	private static final long serialVersionUID = 1801297829866152575L;

	public SearchSuggestResultServlet() {
		super(AvailableQueryEnum.federatedsuggestresult);
	}
	
}
