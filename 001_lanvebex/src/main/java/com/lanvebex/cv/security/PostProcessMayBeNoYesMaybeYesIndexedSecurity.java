/*
 * Variant whose no-post-process expression is always the constant #false, so that expression
 * matches nothing and relInnerJoin is ignored.
 */
package com.lanvebex.cv.security;

import com.lanvebex.cv.CVServletParam;

final class PostProcessMayBeNoYesMaybeYesIndexedSecurity extends PostProcessIndexSecurity {

	public PostProcessMayBeNoYesMaybeYesIndexedSecurity(CVServletParam cvServletParam,boolean withMaybe) throws Exception {
		super(cvServletParam,withMaybe);
	}


	@Override
	public String buildNoPostProcessQuery(final String unused_relInnerJoin) {
		return "#false";
	}


}
