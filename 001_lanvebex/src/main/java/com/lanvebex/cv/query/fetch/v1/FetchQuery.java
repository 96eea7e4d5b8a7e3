/*
 * Fills a FetchQueryParam from servlet parameters or from template XML, then runs each fetch it
 * holds against the search engine. run opens one SearchClient and one FetchQueryBuilder for all
 * fetches. For each fetch in order it builds the SearchQuery, creates the output processor and
 * streams every hit to it. Because the builder is reused, each fetch replaces the previous one's
 * query, and an exception stops the fetches after it.
 */
package com.lanvebex.cv.query.fetch.v1;

import com.lanvebex.CloudViewTemplate.CloudViewTemplateConverter;
import com.lanvebex.CloudViewTemplateBase.CVTException;
import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.FormatQuery;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.cv.query.fetch.FetchQueryParamInterface;
import com.lanvebex.federated_search.Timer.Event;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.utils.CloudviewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FetchQuery extends ELLQLQuery {

	/**
	 * Filled by the parsing methods and read by run; each entry of simpleList becomes one search
	 * query.
	 */
	private final FetchQueryParam queryParam = new FetchQueryParam();
	private static final String phyID = "phyID";
	private static final String select = "select";

	public FetchQuery(CVServletParam cvServletParam) {
		super(cvServletParam);
	}

	// *****************************
	// parameter parsing
	// *****************************

	@Override
	protected void fromParameters(long id, Map<String, String[]> parameters) throws CVServletException {
		// Parameters always produce a single fetch labelled Fetch.
		final FetchQueryParamInterface.SimpleFetchInterface simple = queryParam.addSimple("Fetch", false);

		// list of physical ID
		if (!parameters.containsKey(phyID)) {
			throw new InvalidQueryException("Parsing query failed: " + phyID);
		}
		String[] uid_array = parameters.get(phyID);
		for (String uid : uid_array) {
			simple.addRootPhysicalID(uid);
		}

		// list of attributes to get
		if (!parameters.containsKey(select)) {
			throw new InvalidQueryException("Parsing query failed: " + select);
		}
		String[] select_array = parameters.get(select);
		for (String value : select_array) {
			// size[attr] asks for the size of attr: the five-character prefix and the last
			// character are cut, so size[title] gives title. A bare size[ is rejected, and size[]
			// gives an empty name.
			if (value.startsWith("size[")) {
				if (value.length() < 6) {
					throw new InvalidQueryException("Parsing query failed: " + select);
				}
				simple.addSizeSelect(value.substring(5, value.length() - 1));
			} else {
				simple.addSelect(value);
			}
		}
	}

	// *****************************
	// Query XML parsing
	// *****************************

	@Override
	protected void fromXML(final long id, final InputStream stream, final Map<String, String[]> parameters) throws CVServletException {

		// The converter fills queryParam directly from the stream; a template error becomes an
		// InvalidQueryException.
		final CloudViewTemplateConverter converter = new CloudViewTemplateConverter(stream, id);
		try {
			converter.build(queryParam);
		} catch (CVTException e) {
			final StringBuilder sb = new StringBuilder(256);
			sb.append(e.getMessage());
			sb.append(' ');
			sb.append(e.getCatalog());
			sb.append(' ');
			sb.append(e.getMsgId());
			sb.append(' ');
			for (final String s : (List<String>) (List) e.getListParam()) {
				sb.append(s);
				sb.append(' ');
			}
			// A space always follows the message id, so this only drops the trailing space, e.g.
			// msg cat id p1 p2.
			sb.setLength(sb.length() - 1);
			Log.logger.debug("[{}]{[{}][FETCH_QUERY] Parsing failed: {}", cvServletParam.id, className, sb, e);
			throw new InvalidQueryException("Unable to parse the fetch query: " + sb);
		}
	}

	// *****************************
	// Run Fetch Query
	// *****************************

	private FetchProcessor createProcessor(final FormatQuery fmt, final FetchQueryBuilder fetchQueryBuilder) throws InvalidQueryException {
		try {
			// Same name lookup as for expand; only the tcl format exists for fetch.
			return FetchFormat.valueOf(fmt.name()).create(cvServletParam, fetchQueryBuilder);
		} catch (IllegalArgumentException e) {
			throw new InvalidQueryException("Unknown outputFormat: " + fmt + ", " + e.getMessage());
		}
	}

	private void runFetchQuery(final SearchClient sc, final FetchQueryBuilder fetchQueryBuilder, final FetchQueryParam.Simple simple) throws InvalidQueryParameterException, InvalidQueryException,
			SearchClientException, CloudviewException {
		cvServletParam.timer.start(Event.BUILD_QUERY);
		Log.logger.debug("[{}][{}][FETCH_QUERY] label: {}", cvServletParam.id, className, simple.getLabel());
		// build search query
		fetchQueryBuilder.setFetchQuery(simple);
		final SearchQuery sq = fetchQueryBuilder.getSearchQuery();
		cvServletParam.timer.stop(Event.BUILD_QUERY);
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.BUILD_QUERY));

		// run search query
		cvServletParam.timer.start(Event.PROCESS_QUERY);
		// Closing the processor logs its counts, which try-with-resources also does when the
		// search or status check throws.
		try (final FetchProcessor processor = createProcessor(cvServletParam.getOutputParam().format, fetchQueryBuilder);) {
			// run the query
			final SearchAnswer sa = sc.getResults(sq);
			// get hit iterator to process each Hit
			for (final Iterator<Hit> it = sa.getHitsIterator(); it.hasNext();) {
				processor.processHit(it.next());
			}
			// The status is checked only after every hit has gone to the processor.
			CloudviewUtils.checkCloudviewStatus(sa.getStats());
		}
		cvServletParam.timer.stop(Event.PROCESS_QUERY);
		Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Event.PROCESS_QUERY));
	}

	@Override
	public void run() throws CVServletException, SearchClientException, IOException, CloudviewException {
		parse();
		try (final SearchClient sc = QueryBuilderUtils.getSearchClient(cvServletParam.id, cvServletParam.getM1Context(), cvServletParam.timer);) {
			// create query builder
			final FetchQueryBuilder fetchQueryBuilder = new FetchQueryBuilder(cvServletParam);
			// execute each simple query
			for (final FetchQueryParam.Simple simple : queryParam.simpleList) {
				runFetchQuery(sc, fetchQueryBuilder, simple);
			}

		}
	}
}
