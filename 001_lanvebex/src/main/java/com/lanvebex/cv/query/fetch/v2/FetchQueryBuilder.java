/*
 * Builds the search for a fetch_v2 query as a single ELLQL query rooted at the parameter's
 * resource ID. The business-object and service query steps add nothing.
 */
package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.search.SearchQueryBuilder;
import com.lanvebex.cv.query.utils.CVQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.federated_search.fcs.Mode;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.matrixone.search.indexing.AvailableService;

import java.util.List;

public class FetchQueryBuilder extends SearchQueryBuilder {

    @Override
    protected void boOnlyQuery(List<CVQuery> list) {

    }

    @Override
    protected void serviceQuery(List<CVQuery> list, AvailableService.Service service) {

    }

    @Override
    protected void userQuery(List<CVQuery> list) throws InvalidQueryParameterException {
        // The query starts with empty text. Helper fills it in as a generic root query on the
        // resource ID, with the remaining options left null.
        SingleQuery base = new SingleQuery("fetch_query", QueryType.ELLQL, "");
        Helper.buildHelperGenericRootQuery(base, null, ((FetchQueryParamInterface)queryParam).getResourceID() , null, null);
        list.add(base);
    }

    @Override
    public Mode getFCSURLMode() {
        // The stored parameter must be a FetchQueryParam here, or the cast fails.
        return ((FetchQueryParam)queryParam).getFCSURLMode();
    }

    public FetchQueryBuilder(final FetchQueryParamInterface queryParam) {
        super(AvailableQueryEnum.fetch_v2, queryParam, null);
    }

}
