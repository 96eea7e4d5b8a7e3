/*
 * Runs one search-engine call for a navigate step. run merges the given queries into one OR
 * expression, secures it, sends it and returns the answer. The constructor takes an uncached
 * search client from the servlet parameters, and close releases it. Once startCountingCalls has
 * bound an output object, each run, whether it succeeds or fails, adds one to that object's
 * "CVcalls" counter in a finally block next to the CLOUDVIEW timer stop. Callers tune each query
 * through a SearchQueryConfigurer.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.cvsearchclient.SearchQueryExt;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.utils.CVQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CVAccess {

	private final SearchClient search;
	private final CVServletParam cvServletParam;
	private final Security security;
 	public final String label;
	/**
	 * Stays null until startCountingCalls is called; while it is null, calls are not counted.
	 */
	private NavigateParam.OUT outParam = null;

	public CVAccess(CVServletParam cvServletParam, String label, Security security) throws SearchClientException {
		this.cvServletParam = cvServletParam;
		
		boolean useCache = false;
		
		this.search = this.cvServletParam.getSearchClient(useCache);
		this.security = security;
		this.label = label;
	}
	
	
	/**
	 * Must be called before run for calls to be counted; calling it again resets the counter to 0
	 * and rebinds it to the new output.
	 */
	public void startCountingCalls(NavigateParam.OUT outParam) {
		this.outParam = outParam;
		this.outParam.info.stats.put("CVcalls", 0);
	}
	
	public interface SearchQueryConfigurer {
		void setUpQueryParameters(SearchQuery searchQuery);
	}

	
	/**
	 * The configurer runs after qt, debug and use_logic_hit_metas are set, so it can override
	 * them, and before setLimits, which gets the last word on limits.
	 */
	public SearchAnswer run(List<String> queries, Collection<String> hitMetas, SearchQueryConfigurer setUpQueryParameters)
			throws CloudviewException, InvalidQueryException, SearchClientException {
		
		String q = combineQueries(queries, false);
		
		// The size check runs on the combined string before the timer starts or any request is
		// built, so a rejected query is neither timed nor counted.
		if(q.length() > NavigateConstants.QUERY_SIZE_LIMIT){
			NavigateLoggers.CV_ACCESS.error("[NAVIGATE][BUILD NEXT QUERY] Error, following query is too big : {}", q);
			throw new InvalidQueryException("Query too big. Max allowed query size is 4 Mo, which makes around "
					+ "125k physicalids * pattern, so 12.5k physicalids if you have 10 patterns.");
		}
		
		try {
			cvServletParam.timer.start(Timer.Event.CLOUDVIEW);
			// The query name is "navigate_" + label + "_" + the servlet's label ID.
			SearchQueryExt searchQuery = new SearchQueryExt(AvailableQueryEnum.navigate.name() + "_" + label + "_" + cvServletParam.getLabelID(),
					cvServletParam.getTypeQuery());

			List<CVQuery> queryList = new ArrayList<>();
			SingleQuery searchQueryObj = new SingleQuery("navigate_query", QueryType.UQL, q);
			queryList.add(searchQueryObj);

			// The combined text is wrapped as a single UQL query, and qt receives the secured form
			// that Security builds from it.
			searchQuery.setParameter("qt", security.buildSecuredQuery(searchQuery, queryList));
			searchQuery.setParameter("debug", "-ellql");	
			// only the requested metas are returned, taken from logic hits
			searchQuery.setParameter("use_logic_hit_metas", StringUtils.join(",", hitMetas));

			setUpQueryParameters.setUpQueryParameters(searchQuery);

			cvServletParam.setLimits(AvailableQueryEnum.navigate, searchQuery, -1, -1, -1);
			
			NavigateLoggers.CV_ACCESS.debug("[NAVIGATE][CLOUDVIEW] WILL DUMP CV TIMERS for query: {}", searchQuery.toString());
			SearchAnswer ret = search.getResults(searchQuery);
			// Whatever checkCloudviewStatus throws still passes through the finally block, so the
			// timer is stopped and the call counted.
			CloudViewUtils.checkCloudviewStatus(ret.getStats());
			NavigateLoggers.CV_ACCESS.debug("[NAVIGATE][CLOUDVIEW] CV TIMERS: {}", ret.getStats().toString());
			return ret;
		} finally {
			cvServletParam.timer.stop(Timer.Event.CLOUDVIEW);
			if (outParam != null)
				outParam.info.stats.put("CVcalls", (int) outParam.info.stats.get("CVcalls") + 1);
		}
	}


	public void close() throws IOException {
		search.close();
	}
	
	/**
	 * An empty list gives "", and a single element is returned as is. Otherwise each non-empty
	 * query is parenthesised and joined, e.g. ["a", "", "b"] gives "((a) OR (b))". optimalQuery
	 * switches the joiner to BOR, but run always passes false.
	 */
	private static String combineQueries(List<String> queries, boolean optimalQuery) {
		if(queries.isEmpty())
			return "";
		if(queries.size() == 1)
			return queries.get(0);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("(");
		boolean isFirst = true;
		for(String query : queries) {
			if(query == null || query.isEmpty())
				continue;
			
			if(!isFirst) {
				if(optimalQuery)
					sb.append(" BOR ");
				else
					sb.append(" OR ");
			} else {
				isFirst = false;
			}
			
			sb.append("(");
			sb.append(query);
			sb.append(")");
		}
		sb.append(")");
		
		return sb.toString();
	}
}
