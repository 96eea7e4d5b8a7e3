/*
 * Holds one named search parameter whose value and QueryType are set later. mapping rewrites the
 * value through a NameMapping processor and clears the processor for its next use. saveQuery
 * writes the value under the type's prefix followed by the name. check rejects a query whose name,
 * type or value is missing or empty.
 */
package com.lanvebex.cv.query.utils;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.federated_search.NameMapping;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public final class SingleQuery implements CVQuery {
    private String name;
    private QueryType type;
    private String query = null;

    public SingleQuery(String name) {
        this.name = name;
    }

    public SingleQuery(String name, QueryType type, String query) {
        this.name = name;
        this.type = type;
        this.query = query;
    }

    public void setQuery(QueryType type, String query) {
        assert (this.name != null);
        this.type = type;
        this.query = query;
    }

    /**
     * Skipped when the query is incomplete. Otherwise the mapped value replaces query, and a
     * FederatedSearchException is rethrown as InvalidQueryParameterException.
     */
    public void mapping(NameMapping.QueryMappingProcessor mappingProcessor) throws InvalidQueryParameterException {
        try {
            // Update parameter value and type with mapping, if any
            if (!isNull()) {
                NameMapping.mapping(query, mappingProcessor);
                query = mappingProcessor.getQuery();
                // Reset for next iteration
                mappingProcessor.clear();
            }
        } catch (FederatedSearchException fse) {
            throw new InvalidQueryParameterException(fse);
        }
    }

    @Override
    public void saveQuery(SearchQuery parent) {
        // Be defensive: skip if any part of the query is not set
        if (name != null && type != null && query != null) {
            // For example, a type prefix "q." and name "ds6w_x" give the parameter "q.ds6w_x".
            BuildQuery.setSearchQueryParameter(parent, type.getPrefix() + this.name, query);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QueryType getType() {
        return this.type;
    }

    public String getQuery() {
        return this.query;
    }

    /**
     * An empty string counts as not set here, although saveQuery would still write it.
     */
    public boolean isNull() {
        return this.name == null || this.type == null || query == null || query.isEmpty();
    }

    public void check() throws InvalidQueryParameterException {
        if (isNull()) {
            throw new InvalidQueryParameterException("Parsing query failed: " + name + " not set");
        }
    }
}
