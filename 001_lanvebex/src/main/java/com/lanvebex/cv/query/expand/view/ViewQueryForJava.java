package com.lanvebex.cv.query.expand.view;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpInputParam;
import com.lanvebex.cv.exception.CVServletException;

/**
 * View query that reads its json query from the HTTP request body.
 */
public class ViewQueryForJava extends ViewQuery {

	public ViewQueryForJava(CVServletParam cvServletParam) {
		super(cvServletParam);
	}

	@Override
	protected void parseRequest() throws CVServletException {
		HttpInputParam httpInputParam = this.cvServletParam.getInputParam();
		fromJSON(this.cvServletParam.id, httpInputParam.getRequestInputStream());
	}
}
