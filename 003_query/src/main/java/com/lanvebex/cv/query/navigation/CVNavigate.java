/*
 * Runs the navigate query by handing the raw input stream to the generic runner of CVSGenericAPI
 * and returning the answer as a string, with the flag set to true.
 */
package com.lanvebex.cv.query.navigation;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.CVSGenericAPI;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import java.io.InputStream;

import matrix.db.Context;

public class CVNavigate extends CVSGenericAPI {
	public CVNavigate(final Context ctx) throws FederatedSearchException {
		super(AvailableQueryEnum.navigate, ctx);
	}

	public String run(final InputStream input) throws FederatedSearchException {
		return runGenericString(input, true);
	}
}
