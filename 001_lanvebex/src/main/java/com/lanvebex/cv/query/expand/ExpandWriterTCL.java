package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;

/**
 * 
 * factory of expand processor and writer of results for an expand request in TCL format
 *
 */
public final class ExpandWriterTCL implements ExpandWriter {

	private final CVServletParam cvServletParam;

	/**
	 * Writes nothing itself; each TCL processor begins and ends its own result.
	 */
	ExpandWriterTCL(CVServletParam cvServletParam) {		
		this.cvServletParam = cvServletParam;
	}

	@Override
	public ExpandProcessor setQuery(ExpandQueryBuilderLight eqp) {
		return new ExpandProcessorTCL(cvServletParam, eqp);
	}

	@Override
	public void close() throws CVServletException  {}

}
