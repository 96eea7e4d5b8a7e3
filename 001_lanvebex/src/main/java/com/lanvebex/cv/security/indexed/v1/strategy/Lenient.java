/*
 * Builds the lenient expressions over the mxov and mxpass fields. Each builder stores named
 * sub-queries on the SearchQuery as q.<name> parameters. It returns an expression that refers to
 * them through #query(<name>), so the string only works with the query object it was built
 * against.
 */
package com.lanvebex.cv.security.indexed.v1.strategy;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class Lenient extends On {

	public Lenient(String indexedSecurityQuery) {
		super(indexedSecurityQuery);
	}

	@Override
	public String buildWithPostProcessQuery(SearchQuery query, String baseQuery) {
		// With security query grp:a this gives (grp:a) AND (mxpass:no). The literal text means the
		// string is never empty, so setNotEmptyParameter always stores it.
		final String noQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS)
						.append(":no)").toString();
		final String yesMaybeYesQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS)
						.append(":yes OR ").append(MXPASS).append(":maybeYes").append(")").toString();

		setNotEmptyParameter(query, "q.qNo", noQuery);
		setNotEmptyParameter(query, "q.qYesMaybeYes", yesMaybeYesQuery);

		// Drops base hits joined on mxov to a qNo document and keeps those joined to a
		// qYesMaybeYes document.
		return "#and(#not(#innerjoin(mxov," + baseQuery + ",#query(qNo))) #innerjoin(mxov," + baseQuery
				+ ",#query(qYesMaybeYes)))";
	}

	@Override
	public String buildNoPostProcessQuery(SearchQuery query, String baseQuery) {
		final String yesQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS).append(":yes)")
						.toString();
		final String oneQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXOV).append(":1)")
						.toString();

		setNotEmptyParameter(query, "q.qYes", yesQuery);
		setNotEmptyParameter(query, "q.qOne", oneQuery);

		// Keeps base hits joined on mxov to a document matching mxov:1 or one matching mxpass:yes.
		return "#or(#innerjoin(mxov," + baseQuery + ",#query(qOne)) #innerjoin(mxov," + baseQuery
				+ ",#query(qYes)) ) ";
	}

	@Override
	public String buildSecuredQuery(SearchQuery query, String baseQuery) {
		// Asks for each hit's needSecu value to be returned as hit metadata; the branches below
		// set that value.
		query.addParameter("hit_meta.needSecu.expr", "@needSecu");
		// Wrapped as the other strategies wrap it, so a base query of several terms is one argument.
		baseQuery = "#and(" + baseQuery + ")";
		final String oneQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXOV).append(":1)")
						.toString();
		final String noQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS)
						.append(":no)").toString();
		final String yesQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS)
						.append(":yes)").toString();
		final String maybeYesQuery =
				new StringBuilder().append("(").append(indexedSecurityQuery).append(") AND (").append(MXPASS)
						.append(":maybeYes)").toString();


		setNotEmptyParameter(query, "q.qNo", noQuery);
		setNotEmptyParameter(query, "q.qYes", yesQuery);
		setNotEmptyParameter(query, "q.qOne", oneQuery);
		setNotEmptyParameter(query, "q.qMaybeYes", maybeYesQuery);


		// Excludes hits joined to qNo, then ORs three joins. The qYes and qOne joins tag
		// needSecu=0 and the qMaybeYes join tags needSecu=1, with the MIN policy set for needSecu
		// on the #or.
		return "#and(#not(#innerjoin(mxov," + baseQuery
				+ ",#query(qNo))) #or{needSecu.policy=MIN}(#innerjoin{needSecu=0}(mxov," + baseQuery
				+ ",#query(qYes)) #innerjoin{needSecu=0}(mxov," + baseQuery + ",#query(qOne)) #innerjoin{needSecu=1}(mxov,"
				+ baseQuery + ",#query(qMaybeYes))))";
	}


}
