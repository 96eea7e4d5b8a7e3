/*
 * Query tree element that appends its clause to a builder, given a search query and security.
 */
package com.lanvebex.cv.query.expand.cv_query_builder;

import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public interface Node {
    public void build(StringBuilder query, SearchQuery noCompressQuery, Security security);
}
