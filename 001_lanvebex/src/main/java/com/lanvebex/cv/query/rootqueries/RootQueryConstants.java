/*
 * Holds the JSON keys accepted for root queries, the field names selected in the answer, the
 * pieces of the root query template and the default root count.
 */
package com.lanvebex.cv.query.rootqueries;

public class RootQueryConstants {
	
	public static final String RETURN_NAMES = "return_names";
	public static final String RETURN_IDS = "return_ids";
	public static final String N_ROOTS = "n_roots";
	public static final String PHYID = "physicalid";
	public static final String MAJID = "majorid";
	public static final String LOID = "logicalid";
	public static final String TYPE = "type";
	public static final String DS6WLABEL = "ds6w:label";
	public static final String ROOT_QUERIES_OPERATOR = "#find_graph_roots(";
	public static final String QUERY_OPERATOR = "#query(";
	public static final String QUERY_TEMPLATE = "qt";
	/**
	 * Used when the request has no n_roots key.
	 */
	public static final int DEFAULT_N_ROOTS = 10;

}
