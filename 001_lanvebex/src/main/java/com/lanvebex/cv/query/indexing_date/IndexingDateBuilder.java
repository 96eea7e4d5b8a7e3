/*
 * Builds an Exalead SearchQuery for indexing-date information for one request. The constructor
 * chooses the tenant and creates the SearchQuery. buildQuery then joins a UQL sub-query for the
 * internal-date service and a tenant clause inside an outer #and(...) string. build stores that
 * string as the qt parameter along with fixed hit-meta parameters, and callers get the finished
 * query from getSearchQuery.
 */
package com.lanvebex.cv.query.indexing_date;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.query.utils.CVQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.misc.CloudViewName;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

import java.util.ArrayList;
import java.util.List;

public class IndexingDateBuilder extends BuildQuery {
    private static final String className = IndexingDateBuilder.class.getSimpleName();
    protected final IndexingDateParam idp;
    private final List<CVQuery> cvQueryList = new ArrayList<>();
    final String query;
    private final String tenant;
    protected final SearchQuery q;
    private final CVServletParam cvServletParam;

    private String buildQuery() {
        cvQueryList.add(new SingleQuery("internal_date_query", QueryType.UQL,
                getUQLQueryForService(cvServletParam.id, AvailableService.Service.INTERNAL_DATE)));
        StringBuilder query = new StringBuilder(1024);
        query.append("#and(");
        buildQueryListHelper(q, cvQueryList, query);
        addQueryHelper(q, buildTenantQueryHelper(q, tenant), query);
        query.append(')');
        return query.toString();
    }

    /**
     * Reads the query field, so it must run only after buildQuery has assigned it.
     */
    private void build() {
        q.setParameter("qt", query);
        q.setParameter("use_logic_facets", "no");
        q.setParameter("debug", "-ellql");
        q.setParameter("hf", "-1");
        q.setParameter("s", "_none_");

        // The hit metas go out as one comma-separated list of three names.
        final StringBuilder buf = new StringBuilder();
        buf.append(CloudViewName.INDEXINGDATE);
        buf.append(',');
        buf.append(CloudViewName.BO_VAULT);
        buf.append(',');
        buf.append("mxobjecttype");

        q.setParameter("use_logic_hit_metas", buf.toString());
        q.setParameter("allow_unknown_hit_meta", "true");
        Log.logger.debug("[{}][{}][INDEXING_DATE] {}", cvServletParam.id, className, q.toString());
    }

    public IndexingDateBuilder(final CVServletParam cvServletParam, final IndexingDateParam idp, final boolean isCloud) {
        this.cvServletParam = cvServletParam;
        this.idp = idp;
        // Outside the cloud the tenant is an empty string, which still goes to
        // buildTenantQueryHelper.
        if (isCloud) {
            this.tenant = this.cvServletParam.getTenant();
        } else {
            this.tenant = "";
        }

        // The query name joins label and label id with an underscore, e.g. label "doc" and id "7"
        // give "doc_7".
        q = new SearchQuery(this.idp.getLabel() + '_' + this.cvServletParam.getLabelID());

        // q, tenant and cvServletParam are set above because buildQuery reads all three.
        this.query = buildQuery();
        this.build();
    }

    public SearchQuery getSearchQuery() {
        return q;
    }
}
