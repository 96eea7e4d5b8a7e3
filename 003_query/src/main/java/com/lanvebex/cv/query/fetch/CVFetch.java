/*
 * Runs a fetch query locally. build() prepares a parameter with the configured FCS URL mode, and
 * run() executes a parameter inside a logging context and a servlet parameter scope opened for one
 * request. run takes a fresh id from the request counter shared by all these query classes, dumps
 * the query as JSON when debug is on, and delegates to FetchQuery.runLocal. It turns search client
 * failures into CloudviewException and logs the timers before its resources close.
 */
package com.lanvebex.cv.query.fetch;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.FCSURLConfig;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.CVSGenericAPI;
import com.lanvebex.cv.query.CVSGenericAPIUtils;
import com.lanvebex.cv.query.fetch.v2.FetchQuery;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.cv.query.fetch.v2.FetchQueryParamInterface;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParamWriter;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;

import matrix.db.Context;

import org.slf4j.Logger;

public class CVFetch extends CVSGenericAPI {
	private static final Logger logger = Log.logger(CVFetch.class);

	public CVFetch(final Context ctx) throws FederatedSearchException {
		super(AvailableQueryEnum.fetch_v2, ctx);
	}

	/**
	 * Initialize a new Fetch query parameter.
	 * @return A new Fetch query parameter.
	 */
	public static FetchQueryParam build() {
		final FetchQueryParam result = new FetchQueryParam();
		result.setFCSURLMode(FCSURLConfig.fetchFCSURLMode(null));
		return result;
	}

	/**
	 * Execute a fetch query.
	 */
	public JSONAnswer run(final FetchQueryParamInterface param) throws FederatedSearchException, IOException {
		// getAndIncrement gives this call the counter's current value and moves it on, so with the
		// counter at 41 this request gets 41 and the next gets 42.
		final long requestId = CVServletParam.request_id.getAndIncrement();
		// Resources close in reverse order, so servletParam is closed while the log context is
		// still open.
		try (com.lanvebex.federated_search.utils.Log.Context log = Log.logContext(requestId,
				AvailableQueryEnum.fetch_v2, ctx);
				CVServletParam servletParam = this.makeCVServletParam(ctx, requestId)) {
			logger.debug("[JAVA]");
			// The parameter is serialized only when debug is on, so normal requests do no dump
			// work.
			if (logger.isDebugEnabled()) {
				try (final StringWriter sw = new StringWriter(); final JsonGenerator g = Json.createGenerator(sw)) {
					// Dump query
					FetchQueryParamWriter.writeFetchQueryParam(g, param);
					g.flush();
					CVSGenericAPIUtils.logQuery(AvailableQueryEnum.fetch_v2, sw.toString());
				} catch (final Throwable t) {
					logger.debug("Can't dump query", t);
				}
			}
			try {
				return new FetchQuery().runLocal(servletParam, param);
			}
			catch (final SearchClientException e) {
				logger.debug("[JAVA]", e);
				throw new CloudviewException(e.getMessage());
			}
			finally {
				Log.logTimers(logger, servletParam.timer, null);
			}
		}
	}
}
