package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.exception.CVServletException;

/** 
 * AutoCloseable factory of expand processors writing the results of an expand request
 *
 */
public interface ExpandWriter extends AutoCloseable {
	
	/**
	 * @param eqp special handler of query parameter for the builder
	 * @return real builder which does the job of iterating through expand results and check sec id
	 */
	ExpandProcessor setQuery(ExpandQueryBuilderLight eqp);
	
	/**
	 * Narrows close to CVServletException, so try-with-resources callers handle only that.
	 */
	@Override
	void close() throws CVServletException;

}
