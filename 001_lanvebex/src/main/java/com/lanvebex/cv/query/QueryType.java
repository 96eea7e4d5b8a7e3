/*
 * Enumerates the two query kinds, each paired with a fixed string prefix.
 */
package com.lanvebex.cv.query;

public enum QueryType {
	UQL("q."),
	ELLQL("eq.");
	
	private String prefix;
	
	private QueryType(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}
}
