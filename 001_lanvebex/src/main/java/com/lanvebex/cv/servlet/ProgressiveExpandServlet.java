/*
 * Servlet bound to the progressiveexpand_v2 query. It answers 404 to cloud requests without
 * logging in, and otherwise logs in as its parent does.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.AvailableQueryEnum;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public final class ProgressiveExpandServlet extends SIDLCVServlet {
	private static final long serialVersionUID = -7753844061700017574L;

	public ProgressiveExpandServlet() {
		super(AvailableQueryEnum.progressiveexpand_v2);
	}

	@Override
	protected void login(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
		if (isCloud(req)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		super.login(req, resp);
	}
}
