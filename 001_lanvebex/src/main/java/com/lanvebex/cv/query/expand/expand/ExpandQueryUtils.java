/*
 * Runs an expand search for the servlet and streams the answer through a writer chosen by output
 * format. run picks the ExpandWriter, opens a SearchClient, asks the subclass for its query
 * builder and hands both to execute, timing each step on the shared cvServletParam timer. execute
 * opens the writer's processor and runs the query. For count-path requests a second query, without
 * the count option, runs only when the path count is within the limit. Timings are logged at the
 * end even when the run fails.
 */
package com.lanvebex.cv.query.expand.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.FormatQuery;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.cv.query.expand.ExpandFormat;
import com.lanvebex.cv.query.expand.ExpandProcessor;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderLight;
import com.lanvebex.cv.query.expand.ExpandWriter;
import com.lanvebex.cv.query.expand.query_param.ExpandQueryParamInterfaceForBuilder;
import com.lanvebex.federated_search.Timer.Event;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.utils.CloudviewUtils;
import com.exalead.expandapi.FleaExpandAnswerParser;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExpandQueryUtils extends ELLQLQuery {

	/**
	 * The FormatQuery name must match an ExpandFormat constant. valueOf throws
	 * IllegalArgumentException otherwise, which is logged and rethrown as an
	 * InvalidQueryException.
	 */
	private static ExpandWriter createExpandWriter(final FormatQuery format, final CVServletParam cvServletParam) throws InvalidQueryException {
		try {
			return ExpandFormat.valueOf(format.name()).create(cvServletParam);
		} catch (IllegalArgumentException e) {
			Log.logger.debug("[{}][{}][EXPAND] Unknown outputFormat: {}", cvServletParam.id, className, format, e);
			throw new InvalidQueryException("Unknown outputFormat: " + format + ", " + e.getMessage());
		}
	}

	/**
	 * Each subclass supplies this. run calls it after the search client is open and while
	 * BUILD_QUERY is timing.
	 */
	protected abstract ExpandQueryBuilderLight createExpandBuilder() throws InvalidQueryParameterException;

	protected static FleaExpandAnswerParser runExpandQuery(final long id, final SearchQuery searchQuery, final SearchClient searchClient,
			final ExpandProcessor processor) throws IOException, SearchClientException, CloudviewException {
		// The stream is closed when this method returns, so the stats are checked while it is
		// open. The caller still reads getNumPaths from the returned parser afterwards.
		try (final InputStream inputStream = searchClient.getResultsAsStream(searchQuery);) {
			final FleaExpandAnswerParser fleaAnwserParser = new FleaExpandAnswerParser(searchQuery, inputStream, processor);
			CloudviewUtils.checkCloudviewStatus(fleaAnwserParser.getStats());
			Log.logger.debug("[{}][{}][EXALEAD_TIME] {}", id, className, fleaAnwserParser.getStats().toString());
			return fleaAnwserParser;
		}
	}

	public ExpandQueryUtils(CVServletParam cvServletParam) {
		super(cvServletParam);
	}

	protected void log() {
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.PARSE_QUERY));
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.BUILD_QUERY));
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.BUILD_INDEXED_SECURITY));
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.ICON_THUMBNAIL));
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.FCS));
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.SECU_BO));
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.SECU_REL));
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.WRITE_ANSWER));
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.PROCESS_HIT));
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.PROCESS_QUERY));

		// Time left to the search engine, e.g. PROCESS_QUERY 500 minus PARSE_QUERY 10, BUILD_QUERY
		// 20 and PROCESS_HIT 300 gives 170 ms.
		Log.logger.debug("##### [{}][TIMER][CVServlet][~~CLOUDVIEW~~][{}][ms] #####", cvServletParam.id,
				cvServletParam.timer.getAccumulativeValueMillis(Event.PROCESS_QUERY) - cvServletParam.timer.getAccumulativeValueMillis(Event.PARSE_QUERY)
						- cvServletParam.timer.getAccumulativeValueMillis(Event.BUILD_QUERY) - cvServletParam.timer.getAccumulativeValueMillis(Event.PROCESS_HIT));
		// Hit processing outside the named sub-steps, e.g. PROCESS_HIT 300 minus ICON_THUMBNAIL
		// 50, SECU_BO 40, SECU_REL 30 and WRITE_ANSWER 100 gives 80 ms.
		Log.logger.debug("##### [{}][TIMER][CVServlet][~~PROCESS_HIT_MISC~~][{}][ms] #####", cvServletParam.id,
				cvServletParam.timer.getAccumulativeValueMillis(Event.PROCESS_HIT) - cvServletParam.timer.getAccumulativeValueMillis(Event.ICON_THUMBNAIL)
						- cvServletParam.timer.getAccumulativeValueMillis(Event.SECU_BO) - cvServletParam.timer.getAccumulativeValueMillis(Event.SECU_REL)
						- cvServletParam.timer.getAccumulativeValueMillis(Event.WRITE_ANSWER));
	}

	protected void execute(final ExpandWriter expandWriter, final ExpandQueryBuilderLight expandQueryBuilder, final SearchClient searchClient,
			final ExpandQueryParamInterfaceForBuilder fleaQueryParam) throws CloudviewException, IOException, SearchClientException, CVServletException {
		// get final search query (ie expand query by default)
		final SearchQuery searchQuery = expandQueryBuilder.getSearchQuery();
		// Both queries below feed this one processor. It is closed once, after the last query,
		// also when either of them throws.
		try (final ExpandProcessor processor = expandWriter.setQuery(expandQueryBuilder)) { // try close processor
			FleaExpandAnswerParser responseXml = runExpandQuery(cvServletParam.id, searchQuery, searchClient, processor);
			if (fleaQueryParam.isCountPathQuery()) {
				// The limit is inclusive: with a maximum of 1000, 1000 paths run the second query,
				// while 1001 write the too-large answer instead.
				if (responseXml.getNumPaths() > fleaQueryParam.getMaxCountPath()) {
					processor.writeExpandTooLarge();
				} else {
					// This changes what getSearchQuery returns, so it must come before the second
					// query is taken from the builder.
					expandQueryBuilder.removeCountQueryOption();// Remove count option for second query
					final SearchQuery searchQueryCount = expandQueryBuilder.getSearchQuery();
					runExpandQuery(cvServletParam.id, searchQueryCount, searchClient, processor);
				}
			}
		}
	}

	public void run(ExpandQueryParamInterfaceForBuilder expandQueryParamInterface) throws CVServletException, SearchClientException, IOException, CloudviewException {
		assert expandQueryParamInterface != null;
		try {
			// The writer is created first, so an unknown output format fails before any search
			// client is opened.
			try (final ExpandWriter expandWriter = createExpandWriter(cvServletParam.getOutputParam().format, cvServletParam);) {
				cvServletParam.timer.start(Event.BUILD_QUERY);
				Log.logger.debug("[{}][{}][EXPAND_QUERY]", cvServletParam.id, className);
				// OPEN SEARCH CLIENT (common to expand and size query)
				try (final SearchClient searchClient = QueryBuilderUtils.getSearchClient(cvServletParam.id, cvServletParam.getM1Context(), cvServletParam.timer);) {
					// create expand query
					final ExpandQueryBuilderLight expandQueryBuilder = createExpandBuilder();
					cvServletParam.timer.stop(Event.BUILD_QUERY);
					Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.BUILD_QUERY));
					// run query
					cvServletParam.timer.start(Event.PROCESS_QUERY);
					execute(expandWriter, expandQueryBuilder, searchClient, expandQueryParamInterface);
				}
			}
		} finally {
			// Being in finally, this stop and the timing log happen whether execute succeeded or
			// threw.
			cvServletParam.timer.stop(Event.PROCESS_QUERY);
			log();
		}
	}
}
