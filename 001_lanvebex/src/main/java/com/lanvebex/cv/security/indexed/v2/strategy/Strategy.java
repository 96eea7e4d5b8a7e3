package com.lanvebex.cv.security.indexed.v2.strategy;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

/**
 * Implementations may set parameters on query as a side effect, so the returned string belongs
 * with that query.
 */
public interface Strategy {
    
    /**
     * Merge the user query with targeting/facets query
     * Merge the user query with the indexed security query
     * @param query the search query to set security parameters on
     * @param filter the user query
     * @return the concatenated query
     */
    public String buildSecuredQuery(final SearchQuery query, final String filter);
}
