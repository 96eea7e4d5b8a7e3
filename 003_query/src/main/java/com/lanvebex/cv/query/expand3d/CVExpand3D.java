/*
 * Binds the expand run methods of CVExpandGeneric to the expand3D query kind and adds no behaviour
 * of its own.
 */
package com.lanvebex.cv.query.expand3d;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.CVExpandGeneric;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import matrix.db.Context;

public class CVExpand3D extends CVExpandGeneric {
	public CVExpand3D(final Context ctx) throws FederatedSearchException {
		super(AvailableQueryEnum.expand3D, ctx);
	}
}
