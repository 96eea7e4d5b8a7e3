package com.lanvebex.cv.query.rootqueries;

/**
 * Defaults apply to any key absent from the request: ids returned, names not, ten roots.
 */
public class RootQueryParam {

	/** 
	 * Whether to return the ids (physicalid, majorid, logicalid, type) or not
	 */
	public boolean returnIds = true;
	
	/** 
	 * Whether to return the ds6w:label or not
	 */
	public boolean returnNames = false;
	
	/** 
	 * Number of root instances returned 
	 */
	public int nRoots = RootQueryConstants.DEFAULT_N_ROOTS;
}
