/*
 * Builds expressions that send every secured hit through the needSecu=1 path. buildSecuredQuery
 * wraps the base query in #and and uses only the with-post-process expression. The no-post-process
 * expression matches nothing.
 */
package com.lanvebex.cv.security.indexed.v1.strategy;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

public final class MaybeNoYesMaybeYes extends On {

	public MaybeNoYesMaybeYes(String indexedSecurityQuery) {
		super(indexedSecurityQuery);
	}

	@Override
	public String buildWithPostProcessQuery(SearchQuery query, String baseQuery) {
		final String noQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS)
						.append(":no)").toString();
		final String notNoQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND NOT (").append(MXPASS)
						.append(":no)").toString();

		setNotEmptyParameter(query, "q.qNo", noQuery);
		setNotEmptyParameter(query, "q.qNotNo", notNoQuery);

		// Drops hits joined to an mxpass:no document and keeps those joined to any other matching
		// document, tagging them needSecu=1.
		return "#and{needSecu=1}(#not(#innerjoin(mxov," + baseQuery + ",#query(qNo))) #innerjoin(mxov,"
				+ baseQuery + ",#query(qNotNo)))";
	}


	@Override
	public String buildNoPostProcessQuery(SearchQuery query, String baseQuery) {
		// A constant #false, so placing it under an #or adds no hits.
		return "#false";
	}


	@Override
	public String buildSecuredQuery(SearchQuery query, String baseQuery) {
		query.addParameter("hit_meta.needSecu.expr", "@needSecu");
		return this.buildWithPostProcessQuery(query, "#and(" + baseQuery + ")");
	}


}
