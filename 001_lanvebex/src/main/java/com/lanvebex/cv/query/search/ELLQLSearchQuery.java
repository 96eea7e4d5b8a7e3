/*
 * Runs one search request with the base SearchProcessor. The query is built from the request
 * parameters and sent through the search client. Each returned hit goes to processHit, followed by
 * processHitBuffer and processCategory on the whole answer. Nothing here writes a JSON answer, so
 * any output is left to the processor.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.io.IOException;
import java.util.Iterator;

public class ELLQLSearchQuery extends ELLQLQuery {

	@Override
	public void run(CVServletParam p) throws IOException, SearchClientException, CVServletException {

		logger.debug("["+p.id+"][SEARCH_QUERY]");

		SearchClient client = QueryBuilderUtils.getSearchClient(p.getM1Context());

		SearchServletQueryBuilder qb = new SearchServletQueryBuilder(p);
		SearchQuery q = qb.getSearchQuery();

		SearchProcessor p_hit = new SearchProcessor(p, qb);
		SearchAnswer answer = client.getResults(q);
		Iterator<Hit> it = answer.getHitsIterator();

		while (it.hasNext()) {
			Hit h = it.next();
			p_hit.processHit(h);
		}

		p_hit.processHitBuffer();

		// Category processing takes the whole answer and runs only after all hits are handled.
		p_hit.processCategory(answer);

		logger.debug("["+p.id+"][END_SEARCH] "+p_hit.log());
	}
}
