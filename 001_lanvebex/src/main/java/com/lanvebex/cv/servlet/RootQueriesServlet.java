/*
 * Binds the rootQueries query kind to the generic CVServlet handling, with RootQueryParam as its
 * parameter type; it adds no logic.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.rootqueries.RootQueryParam;

/**
 * servlet supposed to answer root queries
 * 
 *
 */
public class RootQueriesServlet extends CVServlet<RootQueryParam>{
	private static final long serialVersionUID = 7545313095080382861L;

	public RootQueriesServlet() {
		super(AvailableQueryEnum.rootQueries);
	}
}
