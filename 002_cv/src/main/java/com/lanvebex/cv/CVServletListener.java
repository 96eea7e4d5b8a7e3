package com.lanvebex.cv;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The <tt>CVServletListener</tt> is a simple listener to which other services
 * might register to be aware of servlet startup/shutdown events. 
 *
 */
public interface CVServletListener {
	
	/**
	 * Called when the servlet starts up.
	 * 
	 * @param context The startup context.
	 * @param tenant  The tenant ({@code null} in non-customer configurations).
	 * @throws MatrixException
	 */
	void onStartup(Registry registry, Context context, String tenant) throws MatrixException;
	
	/**
	 * Called when the servlet shutdowns.
	 * @throws MatrixException
	 */
	void onShutdown(Registry registry, Context context, String tenant) throws MatrixException;
}
