/*
 * Builds the search query for suggest results. The constructor turns the first multi-order field
 * into a GroupByQuery, whose parameters are saved into each SearchQuery before the inherited
 * enhancement runs. The base BO-only query is skipped when relationship search is configured, and
 * no multi-order attributes are reported.
 */
package com.lanvebex.cv.query.search.suggest;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.search.SearchQueryBuilder;
import com.lanvebex.cv.query.utils.CVQuery;
import com.lanvebex.cv.query.utils.GroupByQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamInterface;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.Collections;
import java.util.List;

public class SuggestResultQueryBuilder extends SearchQueryBuilder {

    private final GroupByQuery groupBy;

    public SuggestResultQueryBuilder(SearchQueryParamInterface queryParam) {
        super(AvailableQueryEnum.federatedsuggestresult, queryParam, null);
        // Only the first order field is used; any further ones are dropped.
        final String orderAttr = CollectionUtils.first(queryParam.getMultiOrderField());

        groupBy = new GroupByQuery(orderAttr);
    }

    @Override
    protected void boOnlyQuery(List<CVQuery> list) {
        // With relationship search on, no BO-only restriction is added to the list.
        if (!CVServletConfig.searchWithRelationship()) {
            super.boOnlyQuery(list);
        }
    }

    @Override
    public List<String> getMultiOrderAttr() {
        // Ordering is carried by groupBy instead, so callers always get an immutable empty list.
        return Collections.emptyList();
    }

    @Override
    protected AvailableQueryEnum enhanceSearchQuery(CVServletParam param, Security security, SearchQuery query,
                                                    List<CVQuery> queries) throws InvalidQueryParameterException {
        // Group-by parameters are written first, then the base class adds its own.
        groupBy.saveQuery(query);

        return super.enhanceSearchQuery(param, security, query, queries);
    }
}
