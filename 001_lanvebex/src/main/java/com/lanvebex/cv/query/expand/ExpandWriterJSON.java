/*
 * Creates a JSON expand processor for each query, all writing into one "results" array that the
 * constructor opens on the shared JSON generator and close ends. Every processor gets the version
 * given at construction.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.exception.CVServletException;

/**
 * 
 * factory of expand processor and writer of results for an expand request in JSON format
 *
 */
public final class ExpandWriterJSON implements ExpandWriter {

	private final CVServletParam cvServletParam;
	private final HttpOutputParam outputParam;
	private final int version;
	
	ExpandWriterJSON(CVServletParam cvServletParam, int firstVersionToUse) {		
		this.cvServletParam = cvServletParam;
        outputParam = this.cvServletParam.getOutputParam();
		outputParam.jsonGen.writeStartArray("results");
		version = firstVersionToUse;
    }
	
	@Override
	public ExpandProcessor setQuery(ExpandQueryBuilderLight eqp) {
		return new ExpandProcessorJSON(cvServletParam, eqp, version);
	}

	@Override
	public void close() throws CVServletException  {
		outputParam.jsonGen.writeEnd();
	}

}
