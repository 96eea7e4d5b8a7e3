/*
 * Runs one expand request. The builder turns the servlet parameters into a SearchQuery, and the
 * search client returns the raw result stream for it. The Flea parser then hands that stream to an
 * ExpandProcessor, which is closed afterwards and whose log ends the debug trace.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.exalead.expandapi.FleaExpandAnswerParser;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.io.IOException;
import java.io.InputStream;

public class ELLQLExpandQuery extends ELLQLQuery {
	
	@Override
	public void run(final CVServletParam p) throws CVServletException, SearchClientException, IOException {
		logger.debug("[" + p.id + "][EXPAND_QUERY]");
		
		final SearchClient sc = QueryBuilderUtils.getSearchClient(p.getM1Context());
		
		//build
        final ExpandServletQueryBuilder qb = new ExpandServletQueryBuilder(p);
        final SearchQuery sq = qb.getSearchQuery();
        //run
        final InputStream is = sc.getResultsAsStream(sq);
        //handle
        final ExpandProcessor qp = new ExpandProcessor(p, qb);
        // The parser is never read after construction; building it with the query, stream and
        // processor is its only use, so close must come after it.
        @SuppressWarnings("unused")
		final FleaExpandAnswerParser parser = new FleaExpandAnswerParser(sq, is, qp);
        qp.close();
        
        logger.debug("[" + p.id + "][EXPAND_END]" + qp.log());
	}
	
}
