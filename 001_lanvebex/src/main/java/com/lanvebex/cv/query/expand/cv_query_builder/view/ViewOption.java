/*
 * Reuses wrap option formatting for view attrgraph options without adding options of its own.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.view;

import com.lanvebex.cv.query.expand.cv_query_builder.wrap.WrapOption;
import com.lanvebex.cv.query.expand.query_param.view.ViewAttrgraphOption;

public class ViewOption<T extends ViewAttrgraphOption> extends WrapOption<T> {
	public ViewOption(T misc) {
		super(misc);
	}
}
