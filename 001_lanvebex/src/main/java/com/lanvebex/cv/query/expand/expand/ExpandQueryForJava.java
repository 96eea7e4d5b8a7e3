/*
 * Builds an expand query whose request parameters are parsed from a JSON request body.
 */
package com.lanvebex.cv.query.expand.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpInputParam;
import com.lanvebex.cv.exception.CVServletException;

public class ExpandQueryForJava extends ExpandQuery
{
	
	public ExpandQueryForJava(CVServletParam cvServletParam) {
		super(cvServletParam);
	}
	
	@Override
	protected void parseRequest() throws CVServletException
	{
		HttpInputParam inputParam = cvServletParam.getInputParam();
		// Parses the request body stream as JSON, together with the servlet's request id.
		fromJSON(cvServletParam.id, inputParam.getRequestInputStream());
	}
}
