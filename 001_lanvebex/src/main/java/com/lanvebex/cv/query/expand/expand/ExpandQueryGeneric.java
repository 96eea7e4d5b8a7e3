/*
 * Runs an expand request in two steps: parse() reads the request, then run(queryParam) executes it
 * with the parameter object.
 */
package com.lanvebex.cv.query.expand.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import java.io.IOException;

/**
 * 
 * Generate and run a recursive request to the CV instance (and parse it earlier on)
 *
 *
 */

public abstract class ExpandQueryGeneric<T extends ExpandQueryParam> extends ExpandQueryUtils {

	/**
	 * Stays null until set; run passes whatever value it holds after parse().
	 */
	protected T queryParam = null;
	
	public ExpandQueryGeneric(CVServletParam cvServletParam) {
		super(cvServletParam);
	}

	@Override
	public void run() throws CVServletException , SearchClientException, IOException, CloudviewException {
		parse();
		run(queryParam);
	}
}
