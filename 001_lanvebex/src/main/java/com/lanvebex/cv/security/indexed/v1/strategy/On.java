/*
 * Package-private base for the enabled strategies, holding the security query and the mxpass and
 * mxov field names it is combined with.
 */
package com.lanvebex.cv.security.indexed.v1.strategy;

import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

abstract class On extends Strategy {

	protected static final String MXPASS = "mxpass";
	protected static final String MXOV = "mxov";

	protected final String indexedSecurityQuery;

	public On(String indexedSecurityQuery) {
		super();
		this.indexedSecurityQuery = indexedSecurityQuery;
	}

	/**
	 * Stores the value through BuildQuery unless StringUtils.isNullOrEmpty reports it, in which
	 * case the query is left untouched.
	 */
	protected static void setNotEmptyParameter(SearchQuery query, String name, String value) {
		if (!StringUtils.isNullOrEmpty(value)) {
			BuildQuery.setSearchQueryParameter(query, name, value);
		}
	}


}
