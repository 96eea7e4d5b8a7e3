/*
 * Strategy used when indexed security is disabled: it sets no parameters on the query and only
 * wraps the filter, so foo becomes #and(foo).
 */
package com.lanvebex.cv.security.indexed.v2.strategy;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

public final class Off implements Strategy {

    @Override
    public String buildSecuredQuery(SearchQuery query, String filter) {
	final StringBuilder builder = new StringBuilder(1024);
	builder.append("#and(");
	builder.append(filter);
	builder.append(')');
	return builder.toString();
    }
}
