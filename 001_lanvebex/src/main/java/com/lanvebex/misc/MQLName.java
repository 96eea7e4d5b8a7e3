package com.lanvebex.misc;

public class MQLName {
	
	// CBU Hints (pour traitement de résultats MQL)
	public static final String PHYSICALID = "physicalid";
	public static final String EXISTS = "exists";
	public static final String CURRENT = "current";
	public static final String ISFROZEN = "isfrozen";
	
	/**
	 * Matched as an exact string, so case and punctuation must be kept.
	 */
	public static final String DENIED = "#DENIED!";
}
