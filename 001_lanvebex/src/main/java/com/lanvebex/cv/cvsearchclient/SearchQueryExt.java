/*
 * A SearchQuery built from a query string that also carries an AvailableQueryEnum in a public,
 * mutable field.
 */
package com.lanvebex.cv.cvsearchclient;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class SearchQueryExt extends SearchQuery {

	public AvailableQueryEnum queryType;

	public SearchQueryExt(String qesc, AvailableQueryEnum queryType) {
		super(qesc);
		this.queryType = queryType;
	}

}
