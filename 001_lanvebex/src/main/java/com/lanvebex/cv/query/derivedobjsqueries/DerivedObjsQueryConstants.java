/*
 * Key names shared by the derived-objects query classes: the request keys read by the parser and
 * the key under which run writes the expand answer.
 */
package com.lanvebex.cv.query.derivedobjsqueries;

public class DerivedObjsQueryConstants {

	/**
	 * JSON keys that DerivedObjsQueryParser matches and that the missing-parameter messages quote.
	 */
	public static class IN {
		public static final String INPUT_PHYSICAL_IDS = "input_physical_ids";
		public static final String LABEL = "label";
	}

	/**
	 * EXPAND_RESULT is the output key that holds the raw expand3D answer as a string.
	 */
	public static class OUTOUT {
		public static final String EXPAND_RESULT = "EXPAND_RESULT";
	}
	
	public static class OUT {
		public static final String RESULTS = "results";

		public static final String ATTRIBUTES = "attributes";

		public static final String DID = "did";
		public static final String PHYSICALID = "physicalid";
		public static final String MATRITXT = "matrixtxt";
		public static final String VALUE = "value";
		public static final String NAME = "name";
		public static final String PATH = "path";

	}
	
}
