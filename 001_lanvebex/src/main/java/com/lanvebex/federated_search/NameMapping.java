package com.lanvebex.federated_search;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;

/**
 * The static form of cv.query.NameMapping the query builders call: ${attribute} tokens of a query
 * are rewritten into index field names by the mapping code of that class.
 */
public final class NameMapping {

    private static final com.lanvebex.cv.query.NameMapping MAPPING = new com.lanvebex.cv.query.NameMapping();

    private NameMapping() {
    }

    public static class QueryMappingProcessor extends com.lanvebex.cv.query.NameMapping.QueryMappingProcessor {
        public QueryMappingProcessor() {
            MAPPING.super();
        }
    }

    /** Declares the error its callers turn into an invalid parameter; this mapping raises none itself. */
    public static void mapping(String query, QueryMappingProcessor processor) throws FederatedSearchException {
        MAPPING.mapping(query, processor);
    }
}
