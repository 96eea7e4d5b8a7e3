/*
 * Runs the progressiveexpand_v2 query through CVSGenericAPI, either returning the answer as a
 * string or writing it to an output stream the caller supplies.
 */
package com.lanvebex.cv.query.expandV2;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.CVSGenericAPI;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import java.io.InputStream;
import java.io.OutputStream;

import matrix.db.Context;

public class CVExpandV2 extends CVSGenericAPI {
	public CVExpandV2(final Context ctx) throws FederatedSearchException {
		super(AvailableQueryEnum.progressiveexpand_v2, ctx);
	}

	/**
	 * Passes false as the runner flag, unlike the CVExpandGeneric family and CVNavigate, which
	 * pass true.
	 */
	public String runString(final InputStream input) throws FederatedSearchException {
		return runGenericString(input, false);
	}

	/**
	 * Writes the answer into output instead of returning it as a String.
	 */
	public void runString(final InputStream input, final OutputStream output) throws FederatedSearchException {
		runGenericString(input, output, false);
	}
}
