/*
 * Serves the view query kind through SIDLCVServlet but refuses it on cloud. When isCloud reports a
 * cloud request, both doGet and doPost answer 404 through sendError; otherwise they hand over to
 * the inherited handlers.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.query_param.view.ViewQueryParam;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * servlet supposed to answer view queries
 * 
 *
 */
public final class ViewServlet extends SIDLCVServlet<ViewQueryParam> {
	private static final long serialVersionUID = 8252650642174133139L;
	
	public ViewServlet() {
		super(AvailableQueryEnum.view);
	}
	
	/**
	 * answers 404 on cloud
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(isCloud(request)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			// Returning here keeps the parent from writing to a response that sendError has
			// already committed.
			return;
		}
		super.doPost(request, response);
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(isCloud(request)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		super.doGet(request, response);
	}
}
