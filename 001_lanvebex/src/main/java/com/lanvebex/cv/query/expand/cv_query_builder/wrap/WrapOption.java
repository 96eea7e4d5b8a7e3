/*
 * Extends the 3D attrgraph option text with wrap settings: after the parent's options it appends
 * "density=<value>," when density is non-empty, and "zfighting," when that flag is set.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.wrap;

import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Attrgraph3DOption;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapAttrgraphOption;

public class WrapOption<T extends WrapAttrgraphOption> extends Attrgraph3DOption<T> {

	@Override
	protected void attrgraphOption(T attrgraphOption) {
		super.attrgraphOption(attrgraphOption);
		// A null or empty density adds nothing.
		if (attrgraphOption.density != null && !attrgraphOption.density.isEmpty()) {
			optionBuilder.append("density").append('=');
			optionBuilder.append(attrgraphOption.density).append(',');
		}
		if (attrgraphOption.zfighting) {
			optionBuilder.append("zfighting").append(',');
		}
	}

	public WrapOption(T attrGraphOption) {
		super(attrGraphOption);
	}
}
