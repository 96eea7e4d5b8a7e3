/*
 * Provides the wrap query by reusing the generic expand query; unlike the view query, this class
 * is not final.
 */
package com.lanvebex.cv.query.wrap;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.CVExpandGeneric;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import matrix.db.Context;

public class CVWrap extends CVExpandGeneric {

	public CVWrap(Context context) throws FederatedSearchException {
		super(AvailableQueryEnum.wrap, context);
	}

}
