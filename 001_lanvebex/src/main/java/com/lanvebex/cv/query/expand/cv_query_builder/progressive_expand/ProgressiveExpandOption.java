/*
 * Extends the 3D attrgraph option text with an advanced_options entry, written after the inherited
 * options whenever the wrapped option supplies a non-empty value.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.progressive_expand;

import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Attrgraph3DOption;
import com.lanvebex.cv.query.expand.query_param.progressive_expand.ProgressiveExpandAttrgraphOption;

public class ProgressiveExpandOption<T extends ProgressiveExpandAttrgraphOption> extends Attrgraph3DOption<T>
{
	@Override
	protected void attrgraphOption(T optionWrap) {
		super.attrgraphOption(optionWrap);
		// Null and empty values both skip the entry, and a written entry ends with a comma, e.g.
		// 'advanced_options=x,'.
		if(optionWrap.getAdvancedOptions() != null && !optionWrap.getAdvancedOptions().equals(""))
		{
			optionBuilder.append("advanced_options=").append(optionWrap.getAdvancedOptions()).append(',');
		}
	}

	public ProgressiveExpandOption(T option) {
		super(option);
	}

}
