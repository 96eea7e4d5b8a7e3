/*
 * Converts a predicate's value into the unit mapped to that predicate, returning the value
 * unchanged when no unit is mapped.
 */
package com.lanvebex.cv.query;

import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.Collections;
import java.util.Map;

public class Unit {

	public static final Unit EMPTY = new Unit(Collections.emptyMap());

	private final Map<String, String> predicateUnit;

	public Unit(Map<String, String> predicateUnit) {
		this.predicateUnit = predicateUnit;
	}

	public String convert(String predicate, String value) throws NumberFormatException {
		if (predicateUnit == null || predicateUnit.isEmpty())
			return value;

		String unit = predicateUnit.get(predicate);

		if (unit == null)
			return value;

		return MKSToUnit(unit, value);

	}

	/**
	 * Returns a pair of converted value and display value; the display slot is null when a unit
	 * applies, otherwise it comes from getNLSValue with the raw value as default.
	 */
	public String[] convert(String predicate, String value, Hit hit) {
		if (predicateUnit == null || predicateUnit.isEmpty())
			return new String[] { value, getNLSValue(predicate, value, hit , value) };
		
		String unit = predicateUnit.get(predicate);
		
		if(unit == null) {
			return new String[] { value , getNLSValue(predicate, value, hit , value) };
		}
		return new String[] {MKSToUnit(unit, value), null};
			
	}
	
	// [ MKS => Unit]
	protected String MKSToUnit(String unit, String value) {
		// Identity here, so values pass through unless a subclass overrides it.
		return value;
	}

	protected String getNLSValue(String predicate, String value, Hit hit ,String defaultValue) {
		return value;
	}

}
