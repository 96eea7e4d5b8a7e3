/*
 * Runs one federated search request and writes its result as JSON. It builds the query from the
 * request parameters and sends it through the search client. Each hit goes to a
 * FederatedSearchProcessor, then the buffered hits, the answer-level ds6w facets and the hit
 * counts are added. Last, the collected JSONAnswer is written to the response stream.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.federated_search.search_utils.JSONAnswer;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.io.IOException;
import java.util.Iterator;

public class ELLQLFederatedSearchQuery extends ELLQLQuery {

	@Override
	public void run(CVServletParam p) throws IOException, SearchClientException, CVServletException {

		logger.debug("["+p.id+"][SEARCH_QUERY]");

		SearchClient client = QueryBuilderUtils.getSearchClient(p.getM1Context());

		SearchServletQueryBuilder qb = new SearchServletQueryBuilder(p);
		SearchQuery q = qb.getSearchQuery();

		FederatedSearchProcessor p_hit = new FederatedSearchProcessor(p, qb);
		SearchAnswer answer = client.getResults(q);
		Iterator<Hit> it = answer.getHitsIterator();

		while (it.hasNext()) {
			Hit h = it.next();
			p_hit.processHit(h);
		}

		// Called once, after every hit has gone through processHit, and before facets and counts
		// are added.
		p_hit.processHitBuffer();

		p_hit.processDS6W(answer);

		p_hit.processInfos(answer);

		// Writing comes last, so the output holds the hits, facets and infos that the steps above
		// put into jsonAnswer.
		JSONAnswer.write(p.out, p_hit.jsonAnswer);

		logger.debug("["+p.id+"][END_SEARCH] "+p_hit.log());
	}
}
