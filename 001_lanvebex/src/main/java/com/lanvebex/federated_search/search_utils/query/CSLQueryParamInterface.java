package com.lanvebex.federated_search.search_utils.query;

import java.util.List;

/** A search for the objects whose cross-service links of the given types point to the given URIs. */
public interface CSLQueryParamInterface extends SearchQueryParamInterface {

    List<String> getLinkTypes();

    List<String> getURIs();
}
