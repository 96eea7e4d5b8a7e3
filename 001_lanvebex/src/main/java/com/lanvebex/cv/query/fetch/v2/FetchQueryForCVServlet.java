/*
 * Fetch query whose parameters come from the caller instead of the HTTP request, and which runs
 * through FetchProcessorForCVServlet.
 */
package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.search.federated.FederatedSearchProcessor;
import com.lanvebex.cv.query.search.federated.SearchServletQueryBuilder;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;

public class FetchQueryForCVServlet extends FetchQuery {

    public FetchQueryForCVServlet(CVServletParam cvServletParam) {
        super(cvServletParam);
    }

    /**
     * Stores queryParam_ before the null test, so a null argument fails with
     * InvalidQueryException; a non-null one is then validated by check(false), and its exceptions
     * propagate.
     */
    public FetchQueryForCVServlet(CVServletParam cvServletParam, FetchQueryParamInterface queryParam_) throws InvalidQueryException {
        super(cvServletParam);
        query = queryParam_;
        if (query == null) {
            throw new InvalidQueryException("Invalid query");
        }
        query.check(false);
    }

    @Override
    protected void parseRequest() throws CVServletException {
        // Request parsing is skipped
    }

    @Override
    protected FederatedSearchProcessor createFederatedSearchProcessor(SearchServletQueryBuilder searchQueryBuilder_) {
        // Each call creates a new processor bound to this query's servlet parameters and the given
        // builder.
        return new FetchProcessorForCVServlet(cvServletParam, searchQueryBuilder_);
    }
}
