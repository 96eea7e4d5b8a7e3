package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.navigate.NavigateParam;

/**
 * servlet supposed to answer "external data navigation" queries
 * 
 *
 */
public class NavigateServlet extends CVServlet<NavigateParam>{
	private static final long serialVersionUID = 9199044081003386124L;

	public NavigateServlet() {
		super(AvailableQueryEnum.navigate);
	}

}
