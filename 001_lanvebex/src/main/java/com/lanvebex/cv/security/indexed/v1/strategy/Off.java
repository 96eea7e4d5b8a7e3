/*
 * Strategy for the disabled mode: buildSecuredQuery returns the base query unchanged and sets no
 * parameters, while the partial builders return constant #true and #false.
 */
package com.lanvebex.cv.security.indexed.v1.strategy;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

public final class Off extends Strategy {

	@Override
	public String buildWithPostProcessQuery(SearchQuery query, String baseQuery) {
		return "#true";
	}


	@Override
	public String buildNoPostProcessQuery(SearchQuery query, String baseQuery) {
		return "#false";
	}


	@Override
	public String buildSecuredQuery(SearchQuery query, String baseQuery) {
		return baseQuery;
	}


}
