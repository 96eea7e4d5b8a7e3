/*
 * Builds the parameters of a search query. Each CVQuery writes its named sub-query parameter
 * through saveQuery, and buildQueryHelper references those names inside one combined "qt"
 * expression, adds a tenant filter and, when indexed security is on, wraps the expression in
 * security clauses. SortQuery and GroupByQuery validate sort and grouping requests and write the
 * "s" and "group" parameters. SingleQuery.mapping and MultipleQuery's two-argument saveQuery
 * rewrite attribute names through a NameMapping processor. getSearchClient and
 * getUQLQueryForService turn failures into a CloudviewException or a "#true" query.
 */
package com.lanvebex.cv.query;

import com.lanvebex.cv.CVServletConfig;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.security.IndexedSecurity;
import com.lanvebex.cv.security.IndexedSecurityEnum;
import com.lanvebex.federated_search.AttrName2CVName;
import com.lanvebex.federated_search.NameMapping;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.Tag6w;
import com.lanvebex.federated_search.search_utils.query.RefineTagger;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.HASearchClient;
import com.matrixone.search.index.docbuilder.AvailableService;
import com.matrixone.search.index.impl.IndexingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class QueryBuilderUtils {


    static final String className = QueryBuilderUtils.class.getSimpleName();

    private static final String CLOUDVIEW_NOT_AVAILABLE = "Cloudview is not available";

    /**
     * Mutable holder for an optional string; isNull tells whether a value was set.
     */
    public static final class Option {

        private String option;

        public Option() {
            this.option = null;
        }

        public Option(String name) {
            option = name;
        }

        public void setOption(String value) {
            option = value;
        }

        public String getOption() {
            return option;
        }

        public boolean isNull() {
            return option == null;
        }
    }

    public interface CVQuery {
        void saveQuery(SearchQuery searchquery);
        String getName();
    }

    /**
     * One named sub-query, saved as the parameter formed by the type prefix followed by the name.
     * isNull also treats empty query text as unset, so check rejects it.
     */
    public static final class SingleQuery implements CVQuery {

        private String name;
        private QueryType type;
        private String query;

        public SingleQuery(String name, QueryType type, String query) {
            this.query = null;
            this.name = name;
            this.type = type;
            this.query = query;
        }

        public SingleQuery(String name) {
            this.query = null;
            this.name = name;
        }

        public void setQuery(QueryType t, String q) {
            assert this.name != null;
            this.type = t;
            this.query = q;
        }

        /**
         * Rewrites the query text through the shared processor, then clears the processor so the
         * next query starts from empty state. An unset query is left alone, and mapping errors
         * come back as InvalidQueryParameterException.
         */
        public void mapping(NameMapping.QueryMappingProcessor queryMappingProcessor) throws InvalidQueryParameterException {
            try {
                if (!isNull()) {
                    NameMapping.mapping(query, queryMappingProcessor);
                    query = queryMappingProcessor.getQuery();
                    queryMappingProcessor.clear();
                }
            } catch (FederatedSearchException ex) {
                throw new InvalidQueryParameterException(ex);
            }
        }

        /**
         * Assumes name, type and query are all set; the asserts check this only when assertions
         * are enabled.
         */
        @Override
        public void saveQuery(SearchQuery searchquery) {
            assert this.name != null;
            assert this.type != null;
            assert this.query != null;

            searchquery.setParameter(type.getPrefix()+name , query);
        }

        @Override
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public QueryType getType() {
            return type;
        }

        public String getQuery() {
            return query;
        }

        public boolean isNull() {
            return this.name == null || this.type == null || this.query == null || this.query.isEmpty();
        }

        public void check() throws InvalidQueryParameterException {
            if (isNull()) {
                throw new InvalidQueryParameterException("Parsing query failed: " + name + " not set");
            }
        }
    }

    /**
     * A named sub-query with several texts, each saved as its own numbered parameter. type holds
     * the full parameter prefix, including the name.
     */
    public static final class MultipleQuery implements CVQuery {

        private String name;
        private String type;
        private List<String> query = new ArrayList<String>();

        public MultipleQuery() {
            this.name = null;
        }

        public MultipleQuery(String name) {
            this.name = name;
        }

        /**
         * Accepts the full parameter name only when it is exactly "eq." or "q." followed by this
         * query's name. Any other string leaves type and query untouched, with no error. With name
         * "attr", "q.attr" is taken and "q.other" is ignored.
         */
        public void setQuery(String t, List<String> q) {
            if (t.equals("eq." + name) || t.equals("q."+name)) {
                this.type = t;
                this.query = q;
            }
        }

        public void setQuery(QueryType t, List<String> q) {
            assert this.name != null;
            this.type = t.getPrefix()+name;
            this.query = q;
        }

        /**
         * Maps each text through the processor before saving it. With type "q.attr" and two texts,
         * it writes q.attr0 and q.attr1. The processor is cleared after each text so results do
         * not accumulate.
         */
        public void saveQuery(SearchQuery searchquery, NameMapping.QueryMappingProcessor queryMappingProcessor) throws InvalidQueryParameterException {
            assert this.name != null;
            assert this.type != null;
            assert this.query != null && !this.query.isEmpty();

            try {
                int index = 0;
                for (String q : query) {
                    NameMapping.mapping(q, queryMappingProcessor);
                    searchquery.setParameter(type + index, queryMappingProcessor.getQuery());
                    queryMappingProcessor.clear();
                    ++index;
                }
            } catch (FederatedSearchException ex) {
                throw new InvalidQueryParameterException(ex);
            }
        }

        @Override
        public void saveQuery(SearchQuery searchquery) {
            assert this.name != null;
            assert this.type != null;
            assert this.query != null && !this.query.isEmpty();
            int index = 0;
            for (String q : query) {
                searchquery.setParameter(type + (index++), q);
            }
        }

        @Override
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Name followed by the index, for example attr2 for index 2.
         */
        public String getName(int index) {
            return name + index;
        }

        public int size() {
            return query.size();
        }

        public boolean isNull() {
            return query == null || query.isEmpty();
        }
    }

    public static final class RefineQuery implements CVQuery {

        private final Map<String, List<Tag6w>> refine = new HashMap<String, List<Tag6w>>();

        /**
         * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
         * are not doubled again: a"b\c becomes a\"b\\c.
         */
        public static String escapeBackslashQuote(String str) {
            assert str != null;
            return str.replace("\\", "\\\\").replace("\"", "\\\"")  ;
        }
        public static String escapeSlashBackslashQuote(String str) {
            assert str != null;
            return escapeBackslashQuote(IndexingUtils.escapeSlash(str));
        }

        /**
         * Builds, for each bin name, one Tag6w per field of each tagger. Each tag carries that
         * tagger's objects with slashes escaped, so a tagger with two fields gives two tags that
         * share the same object list.
         */
        public RefineQuery(Map<String, List<RefineTagger> > source) {


            for (Map.Entry<String, List<RefineTagger> > s : source.entrySet()) {

                String binTaggerName = s.getKey();
                List<RefineTagger>  taggers = s.getValue();
                List<Tag6w> tags = new ArrayList<Tag6w>();

                for (RefineTagger tagger : taggers) {


                    List<String> objectList = tagger.getObject();
                    List<String> newObjectList = new ArrayList<String>();
                    for (String o : objectList) {
                        newObjectList.add(IndexingUtils.escapeSlash(o));
                    }
                    List<String> fields = tagger.getField();


                    for (String f : fields) {
                        tags.add(new Tag6w(binTaggerName, tagger.getType(), f,newObjectList));
                    }
                }
                refine.put(binTaggerName, tags);
            }
        }

        /**
         * Joins the ids inside a bin with OR and joins bins with AND, then trims the trailing " OR
         * " (4 characters) and " AND " (5 characters). Bins x,y and z give (ds6w:"x" OR ds6w:"y")
         * AND (ds6w:"z"). Bin order follows the HashMap and is not fixed.
         */
        @Override
        public void saveQuery(SearchQuery searchquery) {

            if (!isNull()) {

                StringBuilder queryRefine = new StringBuilder();
                for (List<Tag6w> tagger: refine.values()) {
                    queryRefine.append('(');
                    for (Tag6w tag : tagger) {
                        queryRefine.append("ds6w:\"")
                            .append(escapeBackslashQuote(tag.getENOVIARefineId()))
                            .append("\" OR ");
                    }
                    queryRefine.setLength(queryRefine.length()-4);
                    queryRefine.append(") AND ");
                }
                queryRefine.setLength(queryRefine.length()-5);
                searchquery.setParameter("q.ds6w_refine", queryRefine.toString());
            } else {
                // With no refinement the parameter is still defined, as "#true", so the
                // #query(ds6w_refine) reference that buildQueryHelper adds always has a parameter
                // behind it.
                searchquery.setParameter("eq.ds6w_refine", "#true");
            }

        }

        public boolean isNull() {
            return refine == null || refine.isEmpty();
        }

        @Override
        public String getName() {
            return "ds6w_refine";
        }
    }

    /**
     * Validated sort request; on any bad entry the whole sort is dropped rather than applied in
     * part.
     */
    public static final class SortQuery {

        private final List<AttrName2CVName> field;
        private final List<String> by;
        private boolean relevance;

        /**
         * A missing list leaves the sort empty. A single field "relevance" selects relevance order
         * whatever the by list holds. Lists of different sizes, a field without a colon, or a
         * direction other than "asc" or "desc" are logged and clear the sort.
         */
        public SortQuery(final long id, List<String> field, List<String> by) {
            this.field = new ArrayList<AttrName2CVName>();
            this.by = new ArrayList<String>();
            this.relevance = false;
            if (field == null || by == null) {
                return;
            } else if (field.size() == 1 && "relevance".equals(field.get(0))) {
                relevance = true;
                return;
            } else if (field.size() != by.size()) {
                Log.logger.info("[{}][{}] Invalid sort, order_by & order_field have not the same size", id, className);
                return;
            }

            for (int i = 0; i < field.size(); ++i) {
                String f = field.get(i);
                String b = by.get(i);
                if (!f.contains(":")) {
                    Log.logger.info("[{}][{}] Invalid sort, order_field value doesn't contain a colon: {}", id, className, f);
                    clearSort();
                    return;
                }
                this.field.add(new AttrName2CVName(f,true));
                if ("asc".equals(b) || "desc".equals(b)) {
                    this.by.add(b);
                } else {
                    Log.logger.info("[{}][{}] Invalid sort, order_by value is not valid: {}", id, className, b);
                    clearSort();
                    return;
                }
            }
            if (this.field.size() != this.by.size()) {
                Log.logger.info("[{}][{}] Invalid sort, order_by & order_field have not the same size", id, className);
                clearSort();
            }
        }

        private void clearSort() {
            field.clear();
            by.clear();
        }

        /**
         * Writes the "s" parameter: relevance order, "_none_" when the sort is empty, or otherwise
         * one direction(field) term per entry joined by commas, with the last comma trimmed.
         * ds6w:created desc and ds6w:label asc give desc(...),asc(...), each holding that field's
         * getCVName().
         */
        public void saveQuery(SearchQuery searchquery) {
            if (relevance) {
                searchquery.setParameter("s", "desc(text_relevance)");
            } else if (this.field.isEmpty() || this.field.size() != this.by.size()) {
                searchquery.setParameter("s", "_none_");//disable sort
            } else {
                StringBuilder sortBuilder = new StringBuilder();
                for (int i = 0; i < field.size(); ++i) {
                sortBuilder.append(by.get(i))
                    .append('(')
                    .append(field.get(i).getCVName())
                    .append("),");
                }
                sortBuilder.setLength(sortBuilder.length()-1);
                searchquery.setParameter("s", sortBuilder.toString());
            }
        }

        public AttrName2CVName getFirstField() {
            if (!field.isEmpty()) {
                return field.get(0);
            } else {
                return null;
            }
        }
    }

    /**
     * Grouping on one attribute from a fixed set; an attribute outside dynProp gives no grouping.
     */
    public static final class GroupByQuery {
        private final AttrName2CVName field;

        /**
         * Maps each groupable attribute to the class name used in its #extract expression.
         */
        private static final Map<String, String> dynProp = new HashMap<String, String>();

        static {
            dynProp.put("ds6w:created", "sxiclass_nofacet_datetime_nofts_ram");
            dynProp.put("ds6w:modified", "sxiclass_nofacet_datetime_nofts_ram");
            dynProp.put("ds6w:label", "sxiclass_nofacet_str_nofts_ram");
            dynProp.put("ds6w:responsible", "sxiclass_nofacet_str_nofts_ram");
            dynProp.put("plmparam.title", "sxiclass_nofacet_str_nofts_ram");
        }

        public GroupByQuery(String f) {
            if (dynProp.containsKey(f)) {
                field = new AttrName2CVName(f, true);
            } else {
                field = null;
            }
        }

        /**
         * Groups hits by the extracted attribute value, keeps the top hit of each group and
         * aggregates with MAX. The "s" parameter is set to relevance order even when no grouping
         * is written.
         */
        public void saveQuery(SearchQuery searchquery) {
            if (field != null) {
                searchquery.setParameter("group", "0");
                searchquery.setParameter("group.0.by", "0");
                searchquery.setParameter("group.0.by.0.expr", "#extract(" + dynProp.get(field.getAttrName()) + ",\"" + field.getCVName()+ "\")");
                searchquery.setParameter("group.0.topn", "1");
                searchquery.setParameter("group.0.aggregation", "0");
                searchquery.setParameter("group.0.aggregation.0.function", "MAX");
            }
            searchquery.setParameter("s", "desc(text_relevance)");
        }

        public AttrName2CVName getField() {
            return field;
        }

        /**
         * Same membership test as the constructor, but an unknown field is reported as an error
         * instead of simply disabling grouping.
         */
        public static void check(String field) throws InvalidQueryParameterException {
            if (!dynProp.containsKey(field)) throw new InvalidQueryParameterException("Unknown order_field parameter: " + field);
        }
    }

    /**
     * Any failure while creating the client, and a null client, both become CloudviewException
     * with the same message. The timer is stopped in finally, so failed attempts are timed too.
     */
    public static SearchClient getSearchClient(long id, Context context, Timer timer) throws CloudviewException {
        HASearchClient searchClient = null;
        try {
            timer.start(Timer.Event.HASEARCHCLIENT);
            searchClient = HASearchClient.makeHASearchClient(context);
        } catch (Exception ex) {
            Log.logger.error("[{}][{}] {}", id, className, CLOUDVIEW_NOT_AVAILABLE, ex);
            throw new CloudviewException(CLOUDVIEW_NOT_AVAILABLE);
        } finally {
            timer.stop(Timer.Event.HASEARCHCLIENT);
        }
        if (searchClient == null) {
            Log.logger.info("[{}][{}] {}, SearchClient is null", id, className, CLOUDVIEW_NOT_AVAILABLE);
            throw new CloudviewException(CLOUDVIEW_NOT_AVAILABLE);
        }
        return (SearchClient) searchClient;
    }

    /**
     * Any error from the service lookup is logged and replaced by "#true", so query building
     * continues.
     */
    public static String getUQLQueryForService(final long id, AvailableService.Service service) {
        try {
            return AvailableService.getUQLQueryForService(service);
        } catch (Exception ex) {
            Log.logger.info("[{}][{}] Invalid UQL service query", id,className ,ex);
            return "#true";
        }
    }

    /**
     * Combines the sub-queries into "qt". Each sub-query except search_in_ctx_query is referenced
     * as #query(name) and writes its own parameter. search_in_ctx_query, which must be a
     * SingleQuery, is inserted as raw text. Queries a and b with tenant t1 give "#query(a)
     * #query(b) #query(tenant_query)" plus q.tenant_query=tenant:t1.
     */
    public static void buildQueryHelper(SearchQuery searchQuery, IndexedSecurity indexedSecurity, String tenant, List<CVQuery> cvqueries) {
        assert searchQuery != null;
        assert indexedSecurity != null;
        // Always holds outside cloud mode; in cloud mode it requires a non-empty tenant.
        assert !CVServletConfig.isCloud() ^ (CVServletConfig.isCloud() && tenant != null && !tenant.isEmpty());
        assert cvqueries != null && !cvqueries.isEmpty();
        StringBuilder query = new StringBuilder();
        for (CVQuery q : cvqueries) {
            if ("search_in_ctx_query".equals(q.getName())) {
                query.append( ((SingleQuery) q).getQuery() ).append(' ');
            } else {
                query.append("#query(").append(q.getName()).append(") ");
                q.saveQuery(searchQuery);
            }
        }

        //tenant
        if ((CVServletConfig.isCloud()) ||
            (tenant != null && !tenant.isEmpty())) {
            // The tenant filter is itself a named sub-query referenced from the main expression.
            // It is added in cloud mode or whenever a tenant is given.
            query.append("#query(tenant_query)");
            searchQuery.setParameter("q.tenant_query", "tenant:"+tenant);
        }

		String queryWithSecu = "";
		if (indexedSecurity.useIndexedSecurity()) {
			// Requests each hit's needSecu value, which the clauses below split on.
			searchQuery.addParameter("hit_meta.needSecu.expr", "@needSecu");
			//POSTPROCESS_MAYBENO_MAYBEYES
			if (IndexedSecurityEnum.POSTPROCESS_MAYBENO_MAYBEYES.equals(indexedSecurity.getIndexedSecurityEnum())) {
				// Hits with needSecu=0 go through the branch without post-processing and hits with
				// needSecu=1 through the post-processing branch; the two are joined by #or with a
				// MIN policy on needSecu.
				queryWithSecu = "#or{needSecu.policy=MIN}(" +
						indexedSecurity.buildNoPostProcessQuery("#and{needSecu=0}(" + query.toString() + ')') +
						indexedSecurity.buildWithPostProcessQuery("#and{needSecu=1}(" + query.toString() + ')') +
						')';
				//POSTPROCESS_MAYBENO_YES_MAYBEYES
			} else if (IndexedSecurityEnum.POSTPROCESS_MAYBENO_YES_MAYBEYES.equals(indexedSecurity.getIndexedSecurityEnum())) {
				// All matching hits go through the post-processing branch.
				queryWithSecu = indexedSecurity.buildWithPostProcessQuery("#and(" + query + ')');
				//DONT_POSTPROCESS_MAYBE
			} else if (IndexedSecurityEnum.DONT_POSTPROCESS_MAYBE.equals(indexedSecurity.getIndexedSecurityEnum())) {
				// Only hits with needSecu=0 are kept, without post-processing.
				queryWithSecu = indexedSecurity.buildNoPostProcessQuery("#and{needSecu=0}(" + query + ')');
			}
			// Called for every indexed security mode, including one that matched none of the three
			// branches.
			indexedSecurity.setSecurity(searchQuery);
		}

        // A plain #and wrapper is used when indexed security is off or its mode matched none of
        // the branches.
        if (queryWithSecu.isEmpty()) queryWithSecu = "#and(" + query + ')';
        // The final expression goes out as qt, along with fixed output-format and debug
        // parameters.
        searchQuery.setParameter("qt", queryWithSecu);
        searchQuery.setParameter("of", "flea");
        searchQuery.setParameter("debug", "-ellql");
    }

}
