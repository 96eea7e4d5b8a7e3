/*
 * Supplies GenericSuggestServlet with the host, port, security tokens and tenant for presuggest
 * queries, and logs each query. Each value is read from a frame context taken from the request and
 * closed right after use. Host and port share one reader that stores both in fields, so
 * getCVAdress and getCVPort are synchronized to keep those fields from being overwritten between
 * the read and the return.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.Log;
import com.lanvebex.generic_suggest_servlet.GenericSuggestServlet;
import com.matrixone.search.IndexedSecurityHelper;
import com.matrixone.search.index.config.Config;
import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

import org.slf4j.Logger;

/**
 * Servlet supposed to answer suggest side of federated search (presuggest)
 * 
 *
 */
public final class SuggestServlet extends GenericSuggestServlet {
	private static final long serialVersionUID = 8811989867285669457L;
	private static final Logger logger=Log.logger(SuggestServlet.class);
	/**
	 * Filled by retrieveConfigXMLHostAndPortFromReq; the value is only current right after that
	 * call, inside a synchronized getter.
	 */
	private int aciPortLocalInfoFromConfigXML = 0;
	private String aciHostLocalInfoFromConfigXML = "";

	private boolean wasConfigXMLred = false;
	
	
	/**
	 * reads the CV host and port from the config of the request's frame context
	 */
	private void retrieveConfigXMLHostAndPortFromReq(HttpServletRequest request) throws Exception {
		final Context ctx = Framework.getFrameContext(request);
		if (ctx == null) {
			throw new Exception("Couldn't get context");
		}
		try {
			Config config = Config.getInstance(ctx);
			if (config == null) {
				throw new Exception("Couldn't get config from sxi api");
			}
			aciHostLocalInfoFromConfigXML = config.getAcihost();
			aciPortLocalInfoFromConfigXML = config.getAciport();
		} finally {
			// Closing in finally releases the context even when the config lookup throws; errors
			// from close are ignored.
			try { if (ctx != null) ctx.close(); } catch (Exception e) {}
		}
	}
	
	@Override
	protected synchronized String getCVAdress(HttpServletRequest request) throws Exception {
		wasConfigXMLred = true;
		this.retrieveConfigXMLHostAndPortFromReq(request);
		return aciHostLocalInfoFromConfigXML;
	}

	@Override
	protected synchronized int getCVPort(HttpServletRequest request) throws Exception {
		wasConfigXMLred = true;
		this.retrieveConfigXMLHostAndPortFromReq(request);
		return aciPortLocalInfoFromConfigXML;
	}
	
	@Override
	protected String getSecurityTokens(HttpServletRequest request) throws Exception {
		//security query built by IndexedSecurityHelper
		final Context ctx = Framework.getFrameContext(request);
		String securityTokens;
		try {
			securityTokens=IndexedSecurityHelper.buildIndexedSecurityQuery(ctx);
		} finally {
			try { if (ctx != null) ctx.close(); } catch (Exception e) {}
		}
		// A null result from the helper is returned as it is, skipping the rewrite below.
		if(securityTokens==null) {
			return securityTokens;
		}
		// keeps the quoted part and turns its '~'-separated tokens into security parameters
		String[] split = securityTokens.split("\"");
		// Example: a query whose quoted part is t1~t2 gives split[1] "t1~t2" and the result
		// "security=t1&security=t2".
		securityTokens = "security=" + split[1].replaceAll("~", "&security=");
		return securityTokens;
	}

	@Override
	protected String getTenant(HttpServletRequest request) throws Exception {
		final Context ctx = Framework.getFrameContext(request);
		try {
			// The tenant is read before the finally block closes the context.
			return ctx.getTenant();
		} finally {
			try { if (ctx != null) ctx.close(); } catch (Exception e) {}
		}
	}
	
	@Override
	protected void log(String query,String querySecure, String answer) {
		logger.info("query sent to CV without security tokens: {}",query);
		// The secured query and the answer are logged only at trace level, while the query without
		// tokens is always logged at info.
		if(logger.isTraceEnabled()) {
			logger.trace("real query sent to CV with security tokens : {}",querySecure);
			logger.trace("cv answer : {}",answer);
		}
	}

}
