/*
 * Base for expand-style queries: each subclass supplies only its query kind and the database
 * context, and both run methods hand the raw input stream to the generic runners of CVSGenericAPI.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.CVSGenericAPI;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import java.io.InputStream;
import java.util.concurrent.FutureTask;

import matrix.db.Context;

public abstract class CVExpandGeneric extends CVSGenericAPI {
	protected CVExpandGeneric(final AvailableQueryEnum query, final Context ctx) throws FederatedSearchException {
		super(query, ctx);
	}

	@Deprecated
	public FutureTask<String> run(final InputStream input) {
		return runGenericFuture(input);
	}

	/**
	 * Returns the answer as a string and passes true as the flag, where CVExpandV2 passes false.
	 */
	public String runString(final InputStream input) throws FederatedSearchException {
		return runGenericString(input, true);
	}
}
