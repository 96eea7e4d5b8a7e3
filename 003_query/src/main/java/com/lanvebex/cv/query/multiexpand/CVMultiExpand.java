/*
 * Binds the run methods of CVExpandGeneric to the multiexpand query kind; the class is final, so
 * no subclass can change this binding.
 */
package com.lanvebex.cv.query.multiexpand;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.CVExpandGeneric;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import matrix.db.Context;

public final class CVMultiExpand extends CVExpandGeneric {
	public CVMultiExpand(final Context ctx) throws FederatedSearchException {
		super(AvailableQueryEnum.multiexpand, ctx);
	}
}
