/*
 * Handles HTTP requests that run ELLQL queries. doPost reads query_type, checks it against the
 * servlet's version and picks a query class. Expand and search answers are written as TCL text and
 * federated search as JSON, and both pass through a login service that hands the database context
 * to ELLQLRequestRunner. Query failures on those paths go into the body with status 500. Earlier
 * failures become an HTTP error, and the parameter object, once built, is always closed.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.CloudviewException;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.query.AvailableQuery;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.Version;
import com.lanvebex.cv.query.available.ELLQLAvailableQuery;
import com.lanvebex.cv.query.expand.ELLQLExpandQuery;
import com.lanvebex.cv.query.search.ELLQLFederatedSearchQuery;
import com.lanvebex.cv.query.search.ELLQLSearchQuery;
import com.lanvebex.federated_search.expand_utils.ExpandTCLWriter;
import com.lanvebex.plmsecurity.login.LoginService;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ELLQLServlet extends HttpServlet implements Servlet {
	protected static Logger logger = Logger.getLogger(ELLQLServlet.class);

	private static final Version servletVersion = Version.V6R2015X;
	private static final String QUERY_TYPE_PARAM = "query_type";

	/**
	 * Exactly one query_type value is required. A null or repeated value, a name that is not an
	 * exact constant name (valueOf is case sensitive), or a query that V6R2015X does not support
	 * each throws InvalidQueryException.
	 */
	private AvailableQuery getQuery(String[] querys) throws InvalidQueryException {
		if(querys == null || querys.length != 1)
			throw new InvalidQueryException("query_type not correctly set: " + Arrays.toString(querys));

		AvailableQuery query;
		try {
			query = AvailableQuery.valueOf(querys[0]);
		} catch (IllegalArgumentException e) {
			throw new InvalidQueryException("Unknown query : " + querys[0]);
		}

		if(!query.isSupported(servletVersion))
			throw new InvalidQueryException("This query is not supported in this version : Query " + querys[0] + " Version " + servletVersion.toString());

		return query;
	}

	/**
	 * A m1_stateless header equal to exactly "true" makes the login service open a new
	 * authenticated session. Any other value, or no header, reuses the existing login.
	 */
	private void retrieveMatrixContext_and_launchQuery(HttpServletRequest request, HttpServletResponse response, CVServletParam param, ELLQLQuery query) throws Exception {
		LoginService loginService = new LoginService(null);
		ELLQLRequestRunner runner = new ELLQLRequestRunner();

		String m1_stateless_h = request.getHeader("m1_stateless");

		if(m1_stateless_h != null && m1_stateless_h.equals("true")) {
			logger.debug("["+param.id+"][M1_AUTH_WITH_CAS]");
			logger.debug("new Session " + (request.getSession(false) == null || request.getSession(false).isNew()));
			loginService.runInNewAuthenticatedSession(request, response, runner, param, query);
		} else {
			logger.debug("["+param.id+"][M1_AUTH_WITH_COOKIE]");
			loginService.runAsAlreadyAuthenticated(request, response, runner, param, query);
		}
	}

	/**
	 * The message also goes into a header, which is set before sendError commits the response.
	 */
	private void sendError(HttpServletResponse response, int errorCode, String msg) throws IOException {
		response.setHeader("CVServlet-Error", msg);
		response.sendError(errorCode, msg);
	}

	private void doTCLQuery(HttpServletRequest request, HttpServletResponse response, CVServletParam param, ELLQLQuery query) {
		response.setHeader("Content-Type", "text/plain");

		ExpandTCLWriter expandTCLWriter = new ExpandTCLWriter();

		try {
			retrieveMatrixContext_and_launchQuery(request, response, param, query);
			// On success only endResult is written. Each failure branch also writes endResult
			// first and then wraps the exception's TCL in an error section, so the result section
			// is closed before any error.
			expandTCLWriter.endResult(param.out);
		} catch (CVServletException e) {
			logger.debug("["+param.id+"]" + e.getMessage());
			e.printStackTrace();

			expandTCLWriter.endResult(param.out);
			expandTCLWriter.beginError(param.out);
			e.writeTCL(param.out);
			expandTCLWriter.endError(param.out);
			response.setStatus(500);
		} catch (SearchClientException e) {
			logger.debug("["+param.id+"]" + e.getMessage());
			e.printStackTrace();
			
			// Search client failures are reported as a Cloudview error, not as the generic servlet
			// error used by the last branch.
			expandTCLWriter.endResult(param.out);
			expandTCLWriter.beginError(param.out);
			(new CloudviewException(e)).writeTCL(param.out);
			expandTCLWriter.endError(param.out);
			response.setStatus(500);			
		} catch(Exception e) {
			logger.debug("["+param.id+"]" + e.getMessage());
			e.printStackTrace();

			expandTCLWriter.endResult(param.out);
			expandTCLWriter.beginError(param.out);
			(new CVServletException(e)).writeTCL(param.out);
			expandTCLWriter.endError(param.out);
			response.setStatus(500);
		}
	}
	
	/**
	 * Follows the same flow as the TCL path but has no result or error sections: each exception
	 * writes only its JSON form to param.out.
	 */
	private void doJSONQuery(HttpServletRequest request, HttpServletResponse response, CVServletParam param, ELLQLQuery query) throws IOException {
		response.setHeader("Content-Type", "application/json");

		try {
			retrieveMatrixContext_and_launchQuery(request, response, param, query);
		} catch (CVServletException e) {
			logger.debug("["+param.id+"]" + e.getMessage());
			e.printStackTrace();
			e.writeJSON(param.out);
			response.setStatus(500);
		} catch (SearchClientException e) {
			logger.debug("["+param.id+"]" + e.getMessage());
			e.printStackTrace();
			
			(new CloudviewException(e)).writeJSON(param.out);
			response.setStatus(500);			
		} catch(Exception e) {
			logger.debug("["+param.id+"]" + e.getMessage());
			e.printStackTrace();
			
			(new CVServletException(e)).writeJSON(param.out);
			response.setStatus(500);
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		System.out.println("CVServlet : Initialized!!");
		super.init(config);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("charset", "UTF-8");

		CVServletParam param = null;

		try {
			param = new CVServletParam(request, response);
			AvailableQuery query = getQuery(param.params.get(QUERY_TYPE_PARAM));

			switch(query) {
			case expand:
				doTCLQuery(request, response, param, new ELLQLExpandQuery());
				break;
			case search:
				doTCLQuery(request, response, param, new ELLQLSearchQuery());
				break;
			case federatedsearch:
				doJSONQuery(request, response, param, new ELLQLFederatedSearchQuery());
				break;
			// Only this query bypasses the login service, so no database context is set on param.
			case available:
				ELLQLQuery availableQuery = new ELLQLAvailableQuery();
				availableQuery.run(param);
				break;
			default:
			}
			
			logger.debug("["+param.id+"][END_QUERY] Time (ms) " + param.getElapsedTimeMillis());
		} catch (Throwable e) {
			//write the error into error output and follow the error
			logger.debug("CVServlet: Exception exception was raised: " + e.getMessage());
			e.printStackTrace();
			// This catches anything thrown before or outside the query paths, such as
			// InvalidQueryException from getQuery, and sends a 500 error with the message.
			sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} finally {
			// param is still null only when its constructor threw. The writer is flushed in every
			// case so that any written body is sent.
			if(param != null)
				param.close();
			response.getWriter().flush();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests go through exactly the same handling as POST.
		doPost(request, response);
	}  
	
}
