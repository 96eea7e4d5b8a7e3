package com.lanvebex.federated_search.search_utils.query;

import com.lanvebex.federated_search.exceptions.InvalidQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * A cross-service-link search: "link_types" and "uris" (arrays of strings, both required) with the
 * search keys. The link types and URIs make the whole query, so no query text is needed.
 */
public class CSLQueryParam extends SearchQueryParam implements CSLQueryParamInterface {

    /** Placeholder query value: the builder writes the query from the links. */
    private static final String EMPTY_QUERY = "empty";

    protected List<String> link_types = new ArrayList<>();
    protected List<String> uris = new ArrayList<>();

    @Override
    protected void checkMandatoryParameter(boolean extended) throws InvalidQueryException {
        if (link_types.isEmpty() || uris.isEmpty()) {
            throw new InvalidQueryException(InvalidQueryException.Type.NO_QUERY, "Missing link_types or uris parameter!");
        }
        this.query = EMPTY_QUERY;
        super.checkMandatoryParameter(extended);
    }

    @Override
    public List<String> getLinkTypes() {
        return link_types;
    }

    @Override
    public List<String> getURIs() {
        return uris;
    }
}
