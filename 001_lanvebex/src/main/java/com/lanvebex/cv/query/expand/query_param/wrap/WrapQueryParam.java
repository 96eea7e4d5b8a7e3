/*
 * Wrap query parameters: a 3D expand query whose attrgraph parameter is a WrapAttrgraphParam, so
 * its option holds density and zfighting.
 */
package com.lanvebex.cv.query.expand.query_param.wrap;

import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;

public class WrapQueryParam extends Expand3DQueryParam {
	@Override
	protected ExpandAttrgraphParam initAttrgraphParam() {
		// Builds the wrap attrgraph parameter with this query's prefix; ViewQueryParam overrides
		// this again.
		return new WrapAttrgraphParam(prefix);
	}

	public WrapQueryParam() {
		this("");
	}

	public WrapQueryParam(String prefix) {
		super(prefix);
	}

	@Override
	public String getQueryType() {
		return "Wrap";
	}

	public WrapAttrgraphOption getOptionWrap() {
		// Safe only while initAttrgraphParam returns a WrapAttrgraphParam or a subclass of it.
		assert (attrgraphParam.option instanceof WrapAttrgraphOption);
		return (WrapAttrgraphOption) attrgraphParam.option;
	}

}
