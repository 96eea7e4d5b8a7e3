/*
 * Range bound kinds with numeric codes; parseRangeProp matches a bound's text against
 * getEnumValue.
 */
package com.lanvebex.cv.query.search.federated;

/**
 * enum defining the plmparam range property constants and their index
 */
enum PLMParamRangeProperty {
	NOT_VALUED(0, false), INCLUSIVE(1, true), EXCLUSIVE(2, true), INCLUSIVE_NOT_SETTABLE(3, true),
	EXCLUSIVE_NOT_SETTABLE(4, true);

	private final int _value;
	private final boolean _isIndexed;

	PLMParamRangeProperty(final int value, final boolean isIndexed) {
		this._value = value;
		this._isIndexed = isIndexed;
	}

	public boolean isIndexed() {
		return this._isIndexed;
	}

	public String getEnumValue() {
		return Integer.toString(this._value);
	}

	/**
	 * Only INCLUSIVE and EXCLUSIVE have labels: "3" parses to INCLUSIVE_NOT_SETTABLE, which
	 * reports "none" like NOT_VALUED does.
	 */
	String getPLMParamInclusiveOrExclusive() {
		switch (this) {
		case INCLUSIVE:
			return "inclusive";
		case EXCLUSIVE:
			return "exclusive";
		default:
			return "none";
		}
	}
}
