/*
 * Turns the enabled flags of an attrgraph option object into the comma-separated text that
 * Attrgraph wraps in braces; subclasses add flags by overriding attrgraphOption.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.attrgraph;

import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphOption;

public class AttrgraphOption<T extends ExpandAttrgraphOption> {
	
	protected final StringBuilder optionBuilder = new StringBuilder();
	
	/**
	 * Each token is written with a trailing comma. Each selectPGP entry p adds "getPGP"+p, so
	 * entries "A" and "B" give "getPGP" followed by A, then "getPGP" followed by B.
	 */
	protected void attrgraphOption(final T option) {
		if (option.riipath) {
			optionBuilder.append("riipath").append(',');
		}
		if (option.ignoreInvalid) {
			optionBuilder.append("ignoreInvalid").append(',');
		}
		if (option.getMaterials) {
			optionBuilder.append("get_materials").append(',');
		}
		for (String p: option.selectPGP) {
			optionBuilder.append("getPGP").append(p).append(',');
		}
	}
	
	/**
	 * The overridable attrgraphOption is called from this constructor, so a subclass override runs
	 * before any of that subclass's own field initialisers.
	 */
	public AttrgraphOption(final T option) {
		attrgraphOption(option);
		// drop the trailing separator
		if (optionBuilder.length() > 1) {
			optionBuilder.setLength(optionBuilder.length()-1);
		}
	}

	public String get() {
		return optionBuilder.toString();
	}

}
