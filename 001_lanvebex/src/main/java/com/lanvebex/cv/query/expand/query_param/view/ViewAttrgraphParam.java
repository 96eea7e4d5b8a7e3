/*
 * Attrgraph parameter for view queries; it swaps the wrap option object for a ViewAttrgraphOption.
 */
package com.lanvebex.cv.query.expand.query_param.view;

import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapAttrgraphParam;

public class ViewAttrgraphParam extends WrapAttrgraphParam {

	public ViewAttrgraphParam() {
		this("");
	}

	public ViewAttrgraphParam(String prefix) {
		super(prefix);
	}

	/**
	 * Supplies the option instance this parameter holds, which is what lets getOptionView cast it.
	 */
	@Override
	protected ExpandAttrgraphOption initOption() {
		return new ViewAttrgraphOption();
	}

	public ViewAttrgraphOption getOptionView() {
		// The assert fires only when assertions are enabled; otherwise a wrong type surfaces as a
		// ClassCastException.
		assert (option instanceof ViewAttrgraphOption);
		return (ViewAttrgraphOption) option;
	}

}
