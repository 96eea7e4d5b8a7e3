/*
 * Handles manager queries by reading the "query" parameter. "log", in any case, logs the full
 * CVServlet configuration. "reload" logs a message, then reloads the configuration through
 * CVServletConfig.load(true). Any other value, including a missing parameter, gets status 400.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.AvailableQueryEnum;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * servlet logging or reloading the CVServlet config, depending on the "query" parameter
 */
public final class ManagerServlet extends CVServletMonitoring {
	private static final long serialVersionUID = -1L;
	private static final Logger logger=Log.logger(ManagerServlet.class);
	
	public ManagerServlet() {
		super(AvailableQueryEnum.manager);
	}

	@Override
	protected void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String queryLabel=request.getParameter("query");
		if("log".equalsIgnoreCase(queryLabel)) {
			CVServletConfig.logFullConfig();
		} else if("reload".equalsIgnoreCase(queryLabel)) {
			logger.info("Reload CVServlet config");
			CVServletConfig.load(true);
		} else {
			// Null and unknown query values end here; only the status is set and no body is
			// written.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
}
