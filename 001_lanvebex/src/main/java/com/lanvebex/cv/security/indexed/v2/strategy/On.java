/*
 * Base of the enabled strategies. It builds a security query that tags each document's needSecu
 * from its mxov and mxpass values, stores that query on the search query, and inner-joins the user
 * filter with it. Only hits whose needSecu passes the subclass filter are kept. Subclasses supply
 * just the filter expression and the five tag values.
 */
package com.lanvebex.cv.security.indexed.v2.strategy;

import com.lanvebex.cv.query.utils.BuildQuery;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

/**
 * All queries are filtered
 * Target meta value are known
 */
abstract class On implements Strategy {

    protected final String indexedSecurityQuery;
    
    public On(String indexedSecurityQuery) {
	this.indexedSecurityQuery = indexedSecurityQuery;
    }
    
    /**
     * Tags each security state (mxpass / mxov) with its needSecu value
     */
    protected String buildSecurityQuery() {
	// A document with mxov:1 matches only the last branch, whatever its mxpass. Otherwise mxpass
	// selects one tag, and a document whose mxpass is none of the four values matches no branch
	// and fails the AND.
	return
		"(" + indexedSecurityQuery + ")"
		     + " AND "
		     + "((NOT(mxov:1) AND (mxpass:no))" + "{needSecu=" + noNeedSecu() + "}"
		     + " OR (NOT(mxov:1) AND (mxpass:maybeNo))" + "{needSecu=" + maybenoNeedSecu() + "}"
		     + " OR (NOT(mxov:1) AND (mxpass:yes))" + "{needSecu=" + yesNeedSecu() + "}"
		     + " OR (NOT(mxov:1) AND (mxpass:maybeYes))" + "{needSecu=" + maybeyesNeedSecu() + "}"
		     + " OR (mxov:1)" + "{needSecu=" + undefinedNeedSecu() + "})";
    }
    
    protected abstract String filterNeedSecu();
    
    protected abstract String noNeedSecu();
    protected abstract String maybenoNeedSecu();
    protected abstract String yesNeedSecu();
    protected abstract String maybeyesNeedSecu();
    protected abstract String undefinedNeedSecu();
    
    @Override
    public String buildSecuredQuery(SearchQuery query, String filter) {
	// Both parameters are set on every call: the returned expression names the secu query set
	// here, and hit_meta asks for needSecu on each hit, which isYesHit later reads.
	BuildQuery.setSearchQueryParameter(query, "q.secu", buildSecurityQuery());
	query.addParameter("hit_meta.needSecu.expr", "@needSecu");
	// With Lenient and filter foo the result is
	// #filter("#inrange(@needSecu,2,3)",#innerjoin{needSecu.policy=MIN,needSecu.join=JOIN_RIGHT}(mxov,#and(foo),#query(secu))).
	return new StringBuilder(1024)
		.append("#filter(\"").append(filterNeedSecu()).append("\",")
		.append("#innerjoin{needSecu.policy=MIN,")
		.append("needSecu.join=JOIN_RIGHT}(")
		.append("mxov")
		.append(",#and(").append(filter)
		.append("),#query(").append("secu").append(")))")
		.toString();
    }
}
