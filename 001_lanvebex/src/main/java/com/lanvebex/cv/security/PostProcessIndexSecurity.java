/*
 * Builds indexed-security filter strings from the M1 context and wraps them into join expressions.
 * The constructor fills the four inherited query fields, which all share the same security-query
 * prefix. Subclasses then supply only the no-post-process expression.
 */
package com.lanvebex.cv.security;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.CVServletException;
import com.matrixone.search.IndexedSecurityHelper;

abstract class PostProcessIndexSecurity extends StrategyIndexedSecurity {
	String indexedSecurityQuery;
	public PostProcessIndexSecurity(final CVServletParam cvServletParam,boolean withMaybe) throws Exception {
		// The withMaybe flag is passed straight to the helper. A null result aborts construction
		// with an exception.
		indexedSecurityQuery = IndexedSecurityHelper.buildIndexedSecurityQuery(cvServletParam.getM1Context(),withMaybe);
		Log.logger.debug("[{}][Indexed Security Query]   {}", cvServletParam.id,indexedSecurityQuery);
		if (indexedSecurityQuery != null) {
			// security query combined with the indexed "mxpass" access status
			qNo = '(' + indexedSecurityQuery + ") AND " + "mxpass" + ":no";
			qNotNo = '(' + indexedSecurityQuery + ") AND NOT " + "mxpass" + ":no";
			qNoMaybeNo = '(' + indexedSecurityQuery + ") AND (" + "mxpass" + ":no OR " + "mxpass" + ":maybeNo)";
			qYes = '(' + indexedSecurityQuery + ") AND " + "mxpass" + ":yes";
		} else {
			throw new CVServletException("Empty Indexed Security query");
		}
		
	}
	@Override
	public String buildWithPostProcessQuery(final String relInnerJoin) {
		return "#and(#not(" + "#innerjoin" + '(' + "mxov" + ',' + relInnerJoin + ",#query(qNo))) " + 
				"#innerjoin" + '(' + "mxov" + ',' + relInnerJoin + ",#query(qNotNo)))";
	}
}
