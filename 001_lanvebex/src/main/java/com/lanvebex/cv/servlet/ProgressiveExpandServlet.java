package com.lanvebex.cv.servlet;

import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.AvailableQueryEnum;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ProgressiveExpandServlet extends SIDLCVServlet {
	private static final long serialVersionUID = -7753844061700017574L;

	public ProgressiveExpandServlet() {
		super(AvailableQueryEnum.progressiveexpand);
	}

	@Override
	protected void execute(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		// In cloud deployments this endpoint answers 404 and runs no query.
		if (CVServletConfig.isCloud()) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		CVServletUtils.executeSIDL(req, resp, queryType);
	}
}
