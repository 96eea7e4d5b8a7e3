/*
 * Maps an output format name to the FetchProcessor that writes fetch results; tcl, the only
 * constant, creates a FetchTCL.
 */
package com.lanvebex.cv.query.fetch.v1;

import com.lanvebex.cv.CVServletParam;

public enum FetchFormat {

	tcl() {
		@Override
		public FetchProcessor create(final CVServletParam cvServletParam, final FetchQueryBuilder fetchQueryBuilder) {
			return new FetchTCL(cvServletParam, fetchQueryBuilder);
		}
	};

	public abstract FetchProcessor create(CVServletParam cvServletParam, FetchQueryBuilder fetchQueryBuilder);
}
