/*
 * Holds one fetched object: its id and an ordered list of named attributes, each with a list of
 * string values. Adding the same name twice keeps both entries.
 */
package com.lanvebex.cv.query.navigate.fetch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FetchHit {
	public static final class Attribute {

		public final String name;

		public final List<String> value;

		public Attribute(String name, List<String> value) {
			this.name = name;
			this.value = value;
		}
	}

	public final List<Attribute> attributes = new ArrayList<>();

	public final String id;

	public FetchHit(String id) {
		this.id = id;
	}

	public void addAttribute(String name, List<String> value) {
		this.attributes.add(new Attribute(name, value));
	}

	/**
	 * Wraps the single value with Arrays.asList, so this attribute's value list has a fixed size.
	 */
	public void addAttribute(String name, String value) {
		this.attributes.add(new Attribute(name, Arrays.asList(value)));
	}
}
