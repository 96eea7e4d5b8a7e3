/*
 * Keeps the first ServletContext for static lookup. When the context is destroyed, it shuts down
 * the search client and the shared thread pool of MatrixUtils.
 */
package com.lanvebex.cv.servlet.listener;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.CVServletConfig;
import com.lanvebex.cv.cvsearchclient.HASearchClient;
import com.lanvebex.misc.MatrixUtils;

import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class CVServletListener implements ServletContextListener {
	private static AtomicReference<ServletContext> atomicContext = new AtomicReference<>();

	@Override
	public void contextInitialized(final ServletContextEvent sce) {
		// Only the first context is stored, and later initializations leave it unchanged.
		if (atomicContext.get() == null)
			atomicContext.set(sce.getServletContext());
		Log.startup.info("CVServlet context initialized, isCloud: {}", CVServletConfig.isCloud());
	}

	@Override
	public void contextDestroyed(final ServletContextEvent sce) {
		Log.startup.info("CVServlet context destroyed");
		HASearchClient.shutdown();
		MatrixUtils.shutdown();
	}

	/**
	 * Returns null until a context has been initialized.
	 */
	public static ServletContext getServletContext() {
		return atomicContext.get();
	}
}
