package com.lanvebex.cv.query.utils;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

/**
 * Query that can be used inside searchQuery
 */
public interface CVQuery {

    /**
     * Saves query parameter inside SearchQuery
     *
     * @param newQuery search query receiving the parameters
     */
    void saveQuery(SearchQuery newQuery);

    /**
     * Returns query name. Name is used as the query name inside exalead query
     *
     * @return query name
     */
    String getName();
}
