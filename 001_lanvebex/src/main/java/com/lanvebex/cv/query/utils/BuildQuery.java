package com.lanvebex.cv.query.utils;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

import java.util.List;

import org.slf4j.Logger;

/**
 * Routines to helps building Exalead query
 *
 */
public class BuildQuery {
    private static final Logger logger = Log.logger(BuildQuery.class);
    /**
     * Returns query from the service in uql format
     *
     * @param service The service to be used for the query construction
     */
    public static String getUQLQueryForService(AvailableService.Service service) {
        try {
            return AvailableService.getUQLQueryForService(service);
        } catch (Exception e) {
            logger.info("Invalid UQL service query", e);
            // Any failure is logged at info level and replaced by #false, so a bad service query
            // does not abort the whole search.
            return "#false";
        }
    }

    /**
     * The same, for callers that name the request.
     */
    public static String getUQLQueryForService(long id, AvailableService.Service service) {
        return getUQLQueryForService(service);
    }

    /**
     * Add query to new search query and reference it in the existing query
     *
     * @param newQuery search query where the query parameters will be saved
     * @param query    query to be added and referenced
     * @param uql      uql where the query reference will be appended
     * @return uql with the query added as named query
     */
    public static StringBuilder addQueryHelper(SearchQuery newQuery, CVQuery query, StringBuilder uql) {

        if (query != null) {
            // The trailing space separates consecutive references. The parameters are saved into
            // newQuery under the same name the reference uses. A null query leaves uql unchanged.
            uql.append("#query(").append(query.getName()).append(") ");
            query.saveQuery(newQuery);
        }
        return uql;
    }

    /**
     * Method which builds a named queries from a list of query's
     *
     * @param newQuery the new query string which holds all the parameters
     * @param queries  The list of queries to be processed
     * @param uql      string
     * @return new uql with all query references inside
     */
    public static StringBuilder buildQueryListHelper(SearchQuery newQuery, List<CVQuery> queries, StringBuilder uql) {

        for (CVQuery query : queries) {
            if (query != null) {
                // search_in_ctx_query is inlined as raw text instead of referenced. The cast
                // requires it to be a SingleQuery, otherwise a ClassCastException is thrown.
                if ("search_in_ctx_query".equals(query.getName())) {
                    uql.append(((SingleQuery) query).getQuery()).append(' ');

                } else {
                    BuildQuery.addQueryHelper(newQuery, query, uql);
                }
            }
        }
        return uql;
    }

    public static CVQuery buildTenantQueryHelper(SearchQuery query, String tenantName) {

        CVQuery q = null;

        // A null or empty tenant gives a null query, which addQueryHelper and buildQueryListHelper
        // skip.
        if (!StringUtils.isNullOrEmpty(tenantName)) {

            q = new SingleQuery("tenant_query", QueryType.UQL, "tenant:" + tenantName);
        }

        return q;
    }

    /**
     * Will set the required parameter
     *
     * @param q     The search query.
     * @param name  The name of the parameter.
     * @param value The value of the parameter.
     */
    public static void setSearchQueryParameter(
            final SearchQuery q,
            final String name,
            final String value) {

        // Precondition is that it does not exist yet, else use Collection interface
        assert q.getParametersList(name).isEmpty();

        // The precondition above is checked only when assertions are enabled; otherwise
        // setParameter runs regardless.
        q.setParameter(name, value);
    }
}
