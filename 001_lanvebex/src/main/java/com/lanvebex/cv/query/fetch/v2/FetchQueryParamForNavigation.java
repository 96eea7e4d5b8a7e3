/*
 * Fetch parameters for navigation: the allowed-query check is overridden to do nothing, and the
 * result cap comes from the navigation maximum in the servlet configuration.
 */
package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;

public class FetchQueryParamForNavigation extends FetchQueryParam{
    protected void checkAllowedQuery() throws InvalidQueryException {

    }

    protected int fetch_max_results() {
        return CVServletConfig.maxFetchedResultsNavigate();
    }
}
