/*
 * Adapts one query type and HTTP request to the engine interface. The caller first passes context,
 * request and response to buildRequestRunner, which stores them and returns this same object as
 * the runner, and then calls execute. execute builds the params from those stored objects, creates
 * the query and runs it through the output format.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.RequestRunner;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.i3dx.engineadapter.base.I3DXContext;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequest;
import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIEngine;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIRequestRunner;

import javax.servlet.http.HttpServletRequest;

final class  SIDLEngine implements I3DXIEngine, I3DXIRequestRunner {

	private final AvailableQueryEnum queryType;
	private final HttpServletRequest httpRequest;

	/**
	 * These fields stay null until buildRequestRunner runs, and execute reads them, so that call
	 * must come first.
	 */
	private I3DXContext i3DXCtx;
	private I3DXRequest irequest;
	private I3DXResponse iresponse;

	public SIDLEngine(final HttpServletRequest httpRequest, final AvailableQueryEnum queryType) {
		this.httpRequest = httpRequest;
		this.queryType = queryType;
	}


	@Override
	public I3DXIRequestRunner buildRequestRunner(final I3DXContext i3dxContext, final I3DXRequest request, final I3DXResponse response) {
		this.i3DXCtx = i3dxContext;
		this.irequest = request;
		this.iresponse = response;
		return this;
	}

	/**
	 * Always reports false, whatever the context.
	 */
	@Override
	public boolean ping(final I3DXContext context) {
		return false;
	}

	@Override
	public void execute() throws InvalidQueryException {
		// The param is closed even if the query creation or execution throws.
		try (CVServletParam param = new CVServletParam(queryType, httpRequest, i3DXCtx, irequest, iresponse)) {
			ELLQLQuery query = queryType.create(param);
			RequestRunner iRunner = new RequestRunner(query);
			param.getOutputParam().format.create(param, iRunner).execute();
		}
	}

	/**
	 * Does nothing, so a started execution cannot be interrupted through this call.
	 */
	@Override
	public void cancel() throws Exception {
	}


}
