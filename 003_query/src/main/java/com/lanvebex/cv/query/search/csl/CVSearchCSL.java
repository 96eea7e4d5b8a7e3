/*
 * Runs a search-space CSL query locally and returns its JSON answer, taking the same path as the
 * federated search runner but with no limit on query length. A call draws a request id, opens a
 * log context and a servlet parameter, and dumps the query as JSON when debug is on. It then
 * delegates to CSLQuery.runLocal, wraps search client errors in CloudviewException and logs the
 * timers in every case.
 */
package com.lanvebex.cv.query.search.csl;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.CVSGenericAPI;
import com.lanvebex.cv.query.CVSGenericAPIUtils;
import com.lanvebex.cv.query.searchcsl.CSLQuery;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.query.CSLQueryParamInterface;
import com.lanvebex.federated_search.search_utils.query.CSLQueryParamWriter;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;

import matrix.db.Context;

import org.slf4j.Logger;

public class CVSearchCSL extends CVSGenericAPI {
	private static final Logger logger = Log.logger(CVSearchCSL.class);

	public CVSearchCSL(final Context ctx) throws FederatedSearchException {
		super(AvailableQueryEnum.searchSpaceCSL, ctx);
	}

	public JSONAnswer run(final CSLQueryParamInterface param) throws FederatedSearchException, IOException {
		final long requestId = CVServletParam.request_id.getAndIncrement();
		try (com.lanvebex.federated_search.utils.Log.Context log = Log.logContext(requestId,
				AvailableQueryEnum.searchSpaceCSL, ctx);
			 CVServletParam servletParam = this.makeCVServletParam(ctx, requestId)) {
			logger.debug("[JAVA]");
			if (logger.isDebugEnabled()) {
				try (final StringWriter sw = new StringWriter(); final JsonGenerator g = Json.createGenerator(sw)) {
					// Dump query
					CSLQueryParamWriter.writeCSLQueryParam(g, param);
					// The flush comes before toString because the generator may still buffer
					// output, and without it the logged string could be incomplete.
					g.flush();
					CVSGenericAPIUtils.logQuery(AvailableQueryEnum.searchSpaceCSL, sw.toString());
				} catch (final Throwable t) {
					logger.debug("Can't dump query", t);
				}
			}
			try {
				return new CSLQuery().runLocal(servletParam, param);
			} catch (final SearchClientException e) {
				logger.debug("[JAVA]", e);
				throw new CloudviewException(e.getMessage());
			} finally {
				Log.logTimers(logger, servletParam.timer, null);
			}
		}
	}
}
