/*
 * Binds the shared expand run methods of CVExpandGeneric to the expand query kind, using the
 * caller's database context.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import matrix.db.Context;

public class CVExpand extends CVExpandGeneric {
	public CVExpand(final Context ctx) throws FederatedSearchException {
		super(AvailableQueryEnum.expand, ctx);
	}
}
