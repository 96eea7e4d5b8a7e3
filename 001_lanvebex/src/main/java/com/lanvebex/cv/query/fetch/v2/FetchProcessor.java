/*
 * Adapts the federated search processor to fetch requests by skipping sort data on hits and
 * choosing a redirect or direct FCS backend.
 */
package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.FCSURLConfig;
import com.lanvebex.cv.fcs.FCSBackendInterface;
import com.lanvebex.cv.fcs.direct.DirectBackend;
import com.lanvebex.cv.fcs.redirect.RedirectBackend;
import com.lanvebex.cv.query.search.federated.FederatedSearchProcessor;
import com.lanvebex.cv.query.search.federated.SearchQueryBuilderLight;
import com.lanvebex.federated_search.AttrName2CVName;
import com.lanvebex.federated_search.fcs.Mode;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.exalead.searchapi.xmlv10.client.Hit;

public class FetchProcessor extends FederatedSearchProcessor {

    public FetchProcessor(CVServletParam servlet, SearchQueryBuilderLight queryBuilder) {
        super(servlet, queryBuilder);
    }

    /**
     * Empty override, so the parent's sort step adds nothing to fetched hits.
     */
    @Override
    protected void addSort(AttrName2CVName attrName2CVName, Hit hit, JSONHit jsonHit) {
    }

    @Override
    protected FCSBackendInterface initFCSUtils() {
        // REDIRECT from either the processor's own mode or the configured fetch mode selects the
        // redirect backend; any other value, including null, selects the direct one.
        return Mode.REDIRECT.equals(fcsURLMode) || Mode.REDIRECT.equals(FCSURLConfig.fetchFCSURLMode()) ?
                new RedirectBackend(cvServletParam) : new DirectBackend(cvServletParam);
    }

}
