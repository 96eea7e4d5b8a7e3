/*
 * Builds expressions that split secured hits into a needSecu=0 part and a needSecu=1 part.
 * buildSecuredQuery wraps the base query in #and and puts the no-post-process expression and the
 * with-post-process expression under one #or. Both store their sub-queries on the same
 * SearchQuery, and the parameter names differ, so neither overwrites the other.
 */
package com.lanvebex.cv.security.indexed.v1.strategy;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

public final class MaybeNoMaybeYes extends On {

	public MaybeNoMaybeYes(String indexedSecurityQuery) {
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

		// Hits joined to no mxpass:no document but to a qNotNo document get needSecu=1; qNotNo
		// covers every mxpass value except no, so maybeNo, maybeYes and yes all match.
		return "#and{needSecu=1}(#not(#innerjoin(mxov," + baseQuery + ",#query(qNo))) #innerjoin(mxov,"
				+ baseQuery + ",#query(qNotNo)))";
	}


	@Override
	public String buildNoPostProcessQuery(SearchQuery query, String baseQuery) {
		final String noMaybeNoQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS)
						.append(":no OR ").append(MXPASS).append(":maybeNo)").toString();
		final String yesQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS)
						.append(":yes)").toString();
		setNotEmptyParameter(query, "q.qNoMaybeNo", noMaybeNoQuery);
		setNotEmptyParameter(query, "q.qYes", yesQuery);

		// Only hits joined to an mxpass:yes document and to no no-or-maybeNo document get
		// needSecu=0.
		return "#and{needSecu=0}(#not(#innerjoin(mxov," + baseQuery
				+ ",#query(qNoMaybeNo))) #innerjoin(mxov," + baseQuery + ",#query(qYes)))";
	}


	@Override
	public String buildSecuredQuery(SearchQuery query, String baseQuery) {
		query.addParameter("hit_meta.needSecu.expr", "@needSecu");

		return "#or{needSecu.policy=MIN}("
				+ this.buildNoPostProcessQuery(query, "#and(" + baseQuery + ")")
				+ this.buildWithPostProcessQuery(query, "#and(" + baseQuery + ")") + ")";
	}


}
