/*
 * Attrgraph parameter for wrap queries; it builds a WrapAttrgraphOption as its option object
 * through initOption.
 */
package com.lanvebex.cv.query.expand.query_param.wrap;

import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphParam;

public class WrapAttrgraphParam extends Expand3DAttrgraphParam {

	public WrapAttrgraphParam() {
		this("");
	}

	public WrapAttrgraphParam(String prefix) {
		super(prefix);
	}

	@Override
	protected ExpandAttrgraphOption initOption() {
		return new WrapAttrgraphOption();
	}

	public WrapAttrgraphOption getOptionWrap() {
		// The cast holds as long as initOption is not overridden with another type; the assert
		// runs only with assertions enabled.
		assert (option instanceof WrapAttrgraphOption);
		return (WrapAttrgraphOption) option;
	}

}
