package com.lanvebex.cv.query.search.federated;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamInterface;

/**
 * Variant that can take an already parsed query, and that answers through
 * FederatedSearchProcessorForCVServlet.
 */
public class FederatedSearchQueryForCVServlet extends FederatedSearchQuery
{
    /**
     * Constructor from input parameters
     * @param cvServletParam
     * servlet specified parameters
     */
    public FederatedSearchQueryForCVServlet(CVServletParam cvServletParam)
    {
        super(cvServletParam);
    }

    /**
     * Constructor from an already parsed query.
     *
     * @param cvServletParam
     * servlet specified parameters
     * @param query
     * query parameters
     * @throws InvalidQueryException
     */
    public FederatedSearchQueryForCVServlet(CVServletParam cvServletParam, SearchQueryParamInterface query) throws InvalidQueryException
    {
        super(cvServletParam);
        this.query = query;
        // Null is rejected before check is called, so a missing query raises InvalidQueryException
        // instead of a NullPointerException.
        if(this.query == null)
        {
            throw new InvalidQueryException("Invalid query");
        }
        this.query.check(false);
    }

    @Override
    protected FederatedSearchProcessor createFederatedSearchProcessor(SearchServletQueryBuilder searchQueryBuilder)
    {
        return new FederatedSearchProcessorForCVServlet(this.cvServletParam, searchQueryBuilder);
    }

    /**
     * Does nothing, so the query given to the constructor is used as is.
     */
    @Override
    protected void parseRequest() throws CVServletException
    {
        //ignore. Parameters have already been verified
    }
}
