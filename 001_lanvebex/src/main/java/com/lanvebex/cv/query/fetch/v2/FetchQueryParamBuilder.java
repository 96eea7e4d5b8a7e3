/*
 * Creates a new FetchQueryParam whose FCS URL mode starts as the configured fetch mode, looked up
 * with a null argument.
 */
package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.cv.config.FCSURLConfig;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;

public class FetchQueryParamBuilder {

    public static FetchQueryParam build() {
        FetchQueryParam query = new FetchQueryParam();
        query.setFCSURLMode(FCSURLConfig.fetchFCSURLMode(null));
        return query;
    }
}
