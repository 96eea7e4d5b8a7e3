/*
 * Extends the attrgraph option text with the 3D bounding-box and child-count flags.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d;

import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.AttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphOption;

public class Attrgraph3DOption<T extends Expand3DAttrgraphOption> extends AttrgraphOption<T> {
	
	/**
	 * Runs from the base constructor after the base flags. "name=bb," is written once when either
	 * flag is set, so with both set the tail is "name=bb,getbbox,nbchildren" once the trailing
	 * comma is dropped.
	 */
	@Override
	protected void attrgraphOption(T option) {
		super.attrgraphOption(option);
		
		if (option.getbbox || option.nbChildren) {
			optionBuilder.append("name=bb,");
		}
		if (option.getbbox) {
			optionBuilder.append("getbbox").append(',');
		}
		if (option.nbChildren) {
			optionBuilder.append("nbchildren").append(',');
		}		
	}
	
	public Attrgraph3DOption(final T option) {
		super(option);
	}
	
}
