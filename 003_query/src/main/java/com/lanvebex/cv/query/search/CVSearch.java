/*
 * Runs a federated search locally and returns its JSON answer. Each call draws a request id and
 * opens a log context and a servlet parameter. It dumps the query when debug is on, rejects a
 * query text longer than the configured limit, and then delegates to
 * FederatedSearchQuery.runLocal. Search client failures become CloudviewException, and timers are
 * logged whether the search succeeds or fails.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.CVSGenericAPI;
import com.lanvebex.cv.query.CVSGenericAPIUtils;
import com.lanvebex.cv.query.search.federated.FederatedSearchQuery;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamInterface;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamWriter;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;

import matrix.db.Context;

import org.slf4j.Logger;

public class CVSearch extends CVSGenericAPI {
	private static final Logger logger = Log.logger(CVSearch.class);

	public CVSearch(final Context ctx) throws FederatedSearchException {
		super(AvailableQueryEnum.federatedsearch, ctx);
	}

	public JSONAnswer run(final SearchQueryParamInterface param) throws FederatedSearchException, IOException {
		final long requestId = CVServletParam.request_id.getAndIncrement();
		try (com.lanvebex.federated_search.utils.Log.Context log = Log.logContext(requestId,
				AvailableQueryEnum.federatedsearch, ctx);
			 CVServletParam servletParam = this.makeCVServletParam(ctx, requestId)) {
			logger.debug("[JAVA]");
			// The dump happens before the length check, so an oversize query still shows up in the
			// debug log.
			if (logger.isDebugEnabled()) {
				try (final StringWriter sw = new StringWriter(); final JsonGenerator g = Json.createGenerator(sw)) {
					// Dump query
					SearchQueryParamWriter.writeSearchQueryParam(g, param, null);
					g.flush();
					CVSGenericAPIUtils.logQuery(AvailableQueryEnum.federatedsearch, sw.toString());
				} catch (final Throwable t) {
					logger.debug("Can't dump query", t);
				}
			}
			try {
				final int maxCVSearchQuerySize = CVServletConfig.maxCVSearchQuerySize();
				// A limit of zero or less turns the check off. With a limit of 100, a
				// 101-character query is rejected and a 100-character query passes.
				if (maxCVSearchQuerySize > 0 && param.getQuery().length() > maxCVSearchQuerySize) {
					final String message = "The query is longer than " + Integer.toString(maxCVSearchQuerySize);
					// InvalidQueryException is not a SearchClientException, so it leaves
					// unwrapped, and the finally block still logs the timers.
					throw new InvalidQueryException(InvalidQueryException.Type.QUERY_IS_TOO_LONG, message);
				}
				return new FederatedSearchQuery().runLocal(servletParam, param);
			} catch (final SearchClientException e) {
				logger.debug("[JAVA]", e);
				throw new CloudviewException(e.getMessage());
			} finally {
				Log.logTimers(logger, servletParam.timer, null);
			}
		}
	}
}
