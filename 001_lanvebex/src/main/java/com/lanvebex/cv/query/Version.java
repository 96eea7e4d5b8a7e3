/*
 * Ranks releases by an increasing number so that two releases can be compared.
 */
package com.lanvebex.cv.query;

public enum Version {
	V6R2015X(1),
	V6R2016X(2),
	V6R2017X(3),
	V6R2018X(4),
	V6R2019X(5),
	V6R2020X(6),
	V6R2021X(7),
	V6R2022X(8),
	V6R2023X(9),
	V6R2024X(10);
	
	private int value;
	private Version(int value) {
		this.value = value;
		
	} 

	
	/**
	 * For example, V6R2016X.isSupported(V6R2018X) checks 4 >= 2, which is true.
	 */
	boolean isSupported(Version version) {
		return version.value >= this.value;
	}
	
}
