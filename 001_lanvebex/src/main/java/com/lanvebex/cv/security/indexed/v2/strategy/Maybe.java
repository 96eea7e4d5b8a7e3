/*
 * Builds the search query for this security mode: the indexed security query is ANDed with an OR
 * over four mxpass values, each tagged with a needSecu value. This class supplies the needSecu
 * value for mxpass:no, the join options, the hit metadata declaration and the filter expression.
 */
package com.lanvebex.cv.security.indexed.v2.strategy;

import com.lanvebex.cv.CVServletParam;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public abstract class Maybe extends On {

	/**
	 * Join options handed out by innerJoinNeedSecu.
	 */
	private static final String innerJoinNeedSecuMAYBE = "needSecu.policy=MIN,needSecu.join=JOIN_RIGHT";
	
	/**
	 * Passes both arguments unchanged to On.
	 */
	public Maybe(CVServletParam cvServletParam, String indexedSecurityQuery) throws Exception {
        super(cvServletParam, indexedSecurityQuery);
	}
	
	/**
	 * (indexedSecurityQuery) AND (mxpass:no{needSecu=..} OR mxpass:maybeNo{needSecu=..} OR mxpass:yes{needSecu=..} OR mxpass:maybeYes{needSecu=..})
	 */
	@Override
	public String buildSecurityQuery() {
		// @formatter:off
        return new StringBuilder()
				.append('(')
					.append(indexedSecurityQuery)
				.append(") AND (" )
				.append("mxpass").append(":").append("no").append("{needSecu=").append(noNeedSecu()).append('}').append(" OR ")
	            .append("mxpass").append(":").append("maybeNo").append("{needSecu=").append(maybenoNeedSecu()).append('}').append(" OR ")
	            .append("mxpass").append(":").append("yes").append("{needSecu=").append(yesNeedSecu()).append('}').append(" OR ")
	            .append("mxpass").append(":").append("maybeYes").append("{needSecu=").append(maybeyesNeedSecu()).append("})")
			.toString();
		// @formatter:on
	}

	@Override
	protected String noNeedSecu() {
		// Becomes the needSecu value of the mxpass:no clause in buildSecurityQuery.
		return "1";
	}

	@Override
	protected String innerJoinNeedSecu() {
		return innerJoinNeedSecuMAYBE;
	}

	/**
	 * Exposes each hit's needSecu value as hit metadata.
	 */
	@Override
	protected void declareVariable(SearchQuery sq) {
		/** 1-AUTORISE L'ACCES AUX DATASETS QUI PEUVENT ETRE POST-TRAITE * */
		sq.addParameter("hit_meta.needSecu.expr", "@needSecu");
	}

	@Override
	protected String filterNeedSecu() {
		// A hit whose needSecu is 1, as mxpass:no gets here, fails this test.
		return "@needSecu>1";
	}

}
