/*
 * Builds the default expression. buildSecuredQuery wraps the base query in #and and returns the
 * with-post-process expression, whose hits are tagged needSecu=0. The no-post-process expression
 * matches everything.
 */
package com.lanvebex.cv.security.indexed.v1.strategy;

import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public final class OOTB extends On {

	/**
	 * One instance shared across calls and saved on each query as security_with_ov_one; it is the
	 * only sub-query not combined with the security query.
	 */
	private static final SingleQuery securityWithOVOne = new SingleQuery(
			"security_with_ov_one", QueryType.UQL,
			"(" + MXOV + ":1)");

	public OOTB(String indexedSecurityQuery) {
		super(indexedSecurityQuery);
	}

	@Override
	public String buildNoPostProcessQuery(SearchQuery query, String baseQuery) {
		return "#true";
	}


	@Override
	public String buildWithPostProcessQuery(SearchQuery query, String baseQuery) {
		final String noMaybeNoQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS)
				.append(":no OR ").append(MXPASS).append(":maybeNo)").toString();
		final String yesQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS)
				.append(":yes)").toString();

		setNotEmptyParameter(query, "q.qNoMaybeNo", noMaybeNoQuery);
		setNotEmptyParameter(query, "q.qYes", yesQuery);
		securityWithOVOne.saveQuery(query);

		// Drops hits joined to a no or maybeNo document, then keeps hits that match mxov:1
		// themselves or are joined to an mxpass:yes document.
		return "#and{needSecu=0}(#not(#innerjoin(mxov," + baseQuery
				+ ",#query(qNoMaybeNo))) #or(#and(#query(security_with_ov_one) " + baseQuery
				+ ")#innerjoin(mxov," + baseQuery + ",#query(qYes))))";
	}


	@Override
	public String buildSecuredQuery(SearchQuery query, String baseQuery) {
		query.addParameter("hit_meta.needSecu.expr", "@needSecu");
		return this.buildWithPostProcessQuery(query, "#and(" + baseQuery + ")");
	}


}
