/*
 * Search parameters plus source-specific settings; the field is set on the JSON parsing path and
 * left null for HTTP parameters.
 */
package com.lanvebex.cv.query.search.federated;

import com.lanvebex.cv.query.search.federated.specific_source_parameter.SpecificSourceParameter;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;

public class FederatedSearchQueryParam extends SearchQueryParam {
	public SpecificSourceParameter specificSourceParameter;
}
