/*
 * Collects the find-in-context queries of one request, each paired with a restriction mode, and
 * gives every query a name built from the container prefix and its position. Callers add entries
 * first, then run mapping and check, which pass over every stored query in insertion order;
 * getFilter hands out the live list itself.
 */
package com.lanvebex.cv.query.expand.query_param;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.federated_search.NameMapping;

import java.util.ArrayList;
import java.util.List;

public class FindInContextParamContainer {

    public static enum FiCMode {
        NONE, RESTRICT_BO, RESTRICT_REL
    }

    public static final class Param {
        public final SingleQuery query;
        public final FiCMode mode;

        Param(final SingleQuery query, final FiCMode mode) {
            this.query = query;
            // A null mode is stored as NONE, so hasRestrictMode never compares against null and
            // only the two RESTRICT values count as restricting.
            this.mode = mode == null ? FiCMode.NONE : mode;

        }

        public boolean hasRestrictMode() {
            return !FiCMode.NONE.equals(mode);
        }

    }

    private final String prefix;
    private final List<Param> findContextParam;

    public FindInContextParamContainer(final String prefix) {
        this.prefix = prefix;
        findContextParam = new ArrayList<>();
    }

    public boolean add(final QueryType type, final String query, final FiCMode mode) {
        // The index is the list size before this entry is added, so with prefix "e_" the first
        // query is named "e_0_find_in_context_query" and the second "e_1_find_in_context_query".
        final SingleQuery newQuery = new SingleQuery(prefix + this.findContextParam.size() + "_find_in_context_query", type,
                query);
        final Param newParam = new Param(newQuery, mode);
        return this.findContextParam.add(newParam);
    }

    public void check(final long id) throws InvalidQueryParameterException {
        for (final Param filter : this.findContextParam) {
            filter.query.check();
        }
    }

    public List<Param> getFilter() {
        return this.findContextParam;
    }

    public void mapping(final NameMapping.QueryMappingProcessor mapping) throws InvalidQueryParameterException {
        for (final Param param : this.findContextParam) {
            param.query.mapping(mapping);
        }
    }

}
