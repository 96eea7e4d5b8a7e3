package com.lanvebex.cv.query.utils;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.federated_search.NameMapping;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * One named query with several values, written as numbered parameters. For example, type "q.foo"
 * with two values gives q.foo0 and q.foo1.
 */
public final class MultipleQuery implements CVQuery {
    private String name;
    private String type;
    private List<String> query = new ArrayList<String>();

    public MultipleQuery() {
        this.name = null;
    }

    public MultipleQuery(String name) {
        this.name = name;
    }

    // Only accepted when the key is "eq." or "q." followed by the query name
    public void setQuery(String key, List<String> value) {
        // Any other key is ignored silently, leaving the previous type and values in place.
        if (key.equals("eq." + name) || key.equals("q." + name)) {
            type = key;
            query = value;
        }
    }

    public void setQuery(QueryType t, List<String> value) {
        assert(name != null);
        type = t.getPrefix() + name;
        query = value;
    }

    public void saveQuery(SearchQuery parent, NameMapping.QueryMappingProcessor mappingProcessor) throws InvalidQueryParameterException {
        // These checks run only with assertions enabled (-ea).
        assert(name  != null);
        assert(type  != null);
        assert(query != null);
        assert(!query.isEmpty());
        // The processor is shared across values and cleared after each one, so one value's mapping
        // does not carry into the next. A mapping error becomes InvalidQueryParameterException.
        try {
            int i = 0;
            for (String s : query) {
                // Update parameter value and type with mapping, if any
                NameMapping.mapping(s, mappingProcessor);
                // Set parameter value and type after mapping
                parent.setParameter(type + i, mappingProcessor.getQuery());
                // Reset for next iteration
                mappingProcessor.clear();
                ++i;
            }
        } catch (FederatedSearchException fse) {
            throw new InvalidQueryParameterException(fse);
        }
    }

    @Override
    public void saveQuery(SearchQuery parent) {
        // Be defensive: if any of the previous query checks has not been done beforehand or has changed, then throw
        assert(name  != null);
        assert(type  != null);
        assert(query != null);
        assert(!query.isEmpty());
        int i = 0;
        for (String s : query) {
            BuildQuery.setSearchQueryParameter(parent, type + i, s);
            ++i;
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Matches the numbering suffix used for the parameters.
     */
    public String getName(int i) {
        return this.name + i;
    }

    public int size() {
        return this.query.size();
    }

    /**
     * A list with no values counts as unset.
     */
    public boolean isNull() {
        return query == null || query.isEmpty();
    }

}
