package com.lanvebex.cv.query.search.federated;

import com.matrixone.search.index.PLMParamDataModel;

/**
 * Structure to store Attribute related informations
 */
class PLMParameter {
	/**
	 * Parameter type
	 */
	public PLMParamDataModel.PLMParamType plmParamType;

	/**
	 * Interface name
	 */
	public String itf;

	/****
	 * Name
	 */
	public String title;

	/**
	 * Display Unit
	 */
	public String displayUnit;

	/**
	 * Flag indicating that a value is set or not
	 */
	public boolean isValueSet;

	/**
	 * Attribute value
	 */
	public String value;

	/**
	 * Range property for the minimum value
	 */
	public PLMParamRangeProperty minRangeProp;

	/**
	 * Minimum value
	 */
	public String min;

	/**
	 * Range property for the maximum value
	 */
	public PLMParamRangeProperty maxRangeProp;

	/***
	 * Maximum value
	 */
	public String max;

	private PLMParameter() {
	}

	/**
	 * Creation of a PLMParamAttribute from a Streaming line.<br>
	 * Split the line using specific delimeter (#SEP#) and retrieve all informations
	 * used
	 * 
	 * Line Definition : <br>
	 * PLMParamType + delimeter + PLMParam + delimeter +
	 * TitleorOntologicalName***+delimiter+DisplayUnit+delimiter+ isValueset (Flag)
	 * + (value if previous boolean set) + IntegerParmareters ? (RangeMinProp +
	 * delimiter + RangeMinValue + delimiter + RangeMaxProp + delimiter +
	 * RangeMaxValue)
	 * 
	 * @param attr : line read on the stream
	 * @return new PLMParameter if everything good
	 * @throws Exception if the line cannot be parsed
	 */
	public static PLMParameter createPLMParameter(final String attr) throws Exception {
		if (attr == null || attr.isEmpty()) {
			throw new Exception("input null / empty");
		}

		PLMParameter newAttr = new PLMParameter();

		// Field positions are fixed: 0 type, 1 interface, 2 title, 3 unit, 4 value flag, 5 value,
		// 6 min property, 7 min, 8 max property, 9 max. String.split drops trailing empty strings,
		// so a line ending in empty fields yields a shorter array.
		String fields[] = attr.split("#SEP#");
		// An unknown type name in field 0 makes valueOf throw, which also reaches the caller as a
		// parse failure.
		if (fields.length < 5) { // at least 5 fields
			throw new Exception("Failed to parse : " + attr);
		}

		// Get PLMParamType + check correctness
		newAttr.plmParamType = PLMParamDataModel.PLMParamType.valueOf(fields[0]);
		if (newAttr.plmParamType == null) {
			throw new Exception("Failed to parse PLMParamType : " + attr);
		}

		// Get Name + Title + DisplayUnit
		newAttr.itf = fields[1];
		newAttr.title = fields[2];
		newAttr.displayUnit = fields[3];

		// Get value Set
		newAttr.isValueSet = fields[4].equalsIgnoreCase("TRUE");
		newAttr.value = null;
		if (newAttr.isValueSet) {
			if (fields.length < 6) { // field storing the value should exist
				throw new Exception("Value is set but no value is present : " + attr);
			}
			newAttr.value = fields[5];
		}

		// Range fields are read only for non-value types; for value types minRangeProp and
		// maxRangeProp stay null.
		if (!newAttr.plmParamType.isValue()) {// get MinRangeValue / MaxRangeValue if required
			// Slots 5 and 7 must be present as placeholders even when the value or min is unset,
			// since the range fields sit at fixed positions.
			if (fields.length < 9) { // field storing the value should exist
				throw new Exception("Failed to parse (2) : " + attr);
			}

			// Get Range Min Property
			newAttr.minRangeProp = parseRangeProp(fields[6]);
			if (newAttr.minRangeProp == null) {
				throw new Exception("Failed to parse (min) : " + attr);
			}

			newAttr.min = null;
			if (newAttr.minRangeProp != PLMParamRangeProperty.NOT_VALUED) {
				newAttr.min = fields[7];
			}

			// Get Range Max Property
			newAttr.maxRangeProp = parseRangeProp(fields[8]);
			if (newAttr.maxRangeProp == null) {
				throw new Exception("Failed to parse (max) : " + attr);
			}

			newAttr.max = null;
			if (newAttr.maxRangeProp != PLMParamRangeProperty.NOT_VALUED) {
				// Needed because a line ending in an empty max splits into only 9 fields.
				if (fields.length < 10) { // field storing the value should exist
					throw new Exception("Max is set but no value is present : " + attr);
				}
				newAttr.max = fields[9];
			}
		}
		return newAttr;
	}

	/**
	 * Parse plmparam range property
	 * 
	 * @param ranProp
	 * @return PLMParamRangeProperty if possible, null otherwise
	 */
	private static PLMParamRangeProperty parseRangeProp(final String ranProp) {
		if (ranProp == null || ranProp.isEmpty()) {
			return null;
		}
		// find the correct range property
		PLMParamRangeProperty res = null;
		for (PLMParamRangeProperty rangeProp : PLMParamRangeProperty.values()) {
			// Matches on the code, e.g. "2" gives EXCLUSIVE; an unknown code returns null.
			if (rangeProp.getEnumValue().contentEquals(ranProp)) {
				res = rangeProp;
				break;
			}
		}
		return res;
	}

}
