/*
 * Variant whose no-post-process expression is built from the qNoMaybeNo and qYes query names. The
 * post-process expression comes from PostProcessIndexSecurity.
 */
package com.lanvebex.cv.security;

import com.lanvebex.cv.CVServletParam;

final class PostProcessMayBeIndexedSecurity extends PostProcessIndexSecurity {

	public PostProcessMayBeIndexedSecurity(CVServletParam cvServletParam,boolean withMaybe) throws Exception {
		super(cvServletParam,withMaybe);
	}


	@Override
	public String buildNoPostProcessQuery(final String relInnerJoin) {
		return "#and(#not(" + "#innerjoin" + '(' + "mxov" + ',' + relInnerJoin + ",#query(qNoMaybeNo))) " + 
				"#innerjoin" + '(' + "mxov" + ',' + relInnerJoin + ",#query(qYes)))";
	}




}
