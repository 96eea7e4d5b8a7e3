/*
 * Contract shared by Off and the enabled strategies: each method takes a SearchQuery and a base
 * query, returns an expression string, and may add parameters to the query.
 */
package com.lanvebex.cv.security.indexed.v1.strategy;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

public abstract class Strategy {

	public abstract String buildWithPostProcessQuery(SearchQuery query, String baseQuery);

	public abstract String buildNoPostProcessQuery(SearchQuery query, String baseQuery);

	public abstract String buildSecuredQuery(SearchQuery query, String baseQuery);

}
