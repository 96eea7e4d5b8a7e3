/*
 * Adds to the search query parameters the list of resource ids that a fetch targets.
 */
package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.federated_search.search_utils.query.SearchQueryParamInterface;

import java.util.List;

public interface FetchQueryParamInterface extends SearchQueryParamInterface {
	List<String> getResourceID();
}
