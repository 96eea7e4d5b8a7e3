/*
 * Runs a query for a servlet request along one of two paths: directly over HTTP with an
 * HttpRequestRunner, or through the shared request manager with an SIDLEngine. Both paths first
 * refuse with 503 when the configuration reports the service unavailable. Both turn any Throwable
 * into a 500 response, so callers only see IOException from writing that error.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpRequestRunner;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequestManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CVServletUtils {

	/**
	 * A single manager, built once at class load, serves every executeSIDL call.
	 */
	private static transient I3DXRequestManager sidlRequestManager = new I3DXRequestManager(null);

	/**
	 * The header is set before sendError because sendError commits the response, after which new
	 * headers are ignored.
	 */
	protected static void sendError(final HttpServletResponse response, final int sc, final String msg) throws IOException {
    	response.setHeader("CVServlet-Error", msg);
    	response.sendError(sc, msg);
    }

	/**
	 * When the service is available this writes nothing, so callers must check the response
	 * themselves to know whether to continue.
	 */
	protected static void serviceUnavailable(final HttpServletResponse resp) throws IOException {
		if (CVServletConfig.serviceUnavailable()) {
			sendError(resp, 503, "Service Unavailable");
		}
	}

	/**
	 * A 1500-character header is cut to its first 1024 characters, while shorter headers are left
	 * untouched.
	 */
	private static void truncateHeader(final HttpServletResponse resp) {
		for (String name : resp.getHeaderNames()) {
			String header = resp.getHeader(name);
			if (header != null && header.length() > 1024) {
				resp.setHeader(name, header.substring(0, 1024));
			}
		}
	}

	public static void executeHttp(final HttpServletRequest req, final HttpServletResponse resp, final AvailableQueryEnum aqe) throws IOException  {
		if (CVServletConfig.serviceUnavailable()) {
			sendError(resp, 503, "Service Unavailable");
			return;
		}
		// The param is closed when this block exits, even if building the query or running the
		// output format throws.
		try (CVServletParam param = new CVServletParam(aqe, req, resp)) {
			ELLQLQuery query = aqe.create(param);
			HttpRequestRunner iRunner = new HttpRequestRunner(query, param, req, resp);
			param.getOutputParam().format.create(param, iRunner).execute();
			// This only runs after a successful execution, so error responses keep their full
			// headers.
			truncateHeader(resp);
		} catch (final Throwable e) {
			Log.logger.info("CVServlet: Exception was raised: ", e);
			sendError(resp, 500, e.getMessage());
		}
	}

	public static void executeSIDL(final HttpServletRequest req, final HttpServletResponse resp, final AvailableQueryEnum aqe) throws IOException  {
		try {
			if (CVServletConfig.serviceUnavailable()) {
				sendError(resp, 503, "Service Unavailable");
				return;
			}
			// The engine holds the request and query type and is handed to the manager together
			// with the request and response.
			SIDLEngine iEngine = new SIDLEngine(req, aqe);
			sidlRequestManager.doPostExecute(iEngine, req, resp);
		} catch (final Throwable e) {
			Log.logger.info("CVServlet: Exception was raised: ", e);
			sendError(resp, 500, e.getMessage());
		}
	}

}
