/*
 * Provides the view query by reusing the generic expand query, with only the query kind set here.
 */
package com.lanvebex.cv.query.view;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.CVExpandGeneric;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import matrix.db.Context;

final public class CVView extends CVExpandGeneric {

	/**
	 * Any FederatedSearchException from superclass setup reaches the caller unchanged.
	 */
	public CVView(Context context) throws FederatedSearchException {
		super(AvailableQueryEnum.view, context);
	}
}
