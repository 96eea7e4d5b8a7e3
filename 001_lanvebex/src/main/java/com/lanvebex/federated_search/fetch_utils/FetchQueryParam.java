package com.lanvebex.federated_search.fetch_utils;

import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.fcs.Mode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The fetch request of {@link com.lanvebex.cv.query.fetch.v2.FetchQueryParam} (ids required, all of
 * them returned by default) with what its callers also set: the ids as any collection, and the
 * file URL mode ("fcs_url_mode": DIRECT or REDIRECT; null leaves it to the fetch setting).
 */
public class FetchQueryParam extends com.lanvebex.cv.query.fetch.v2.FetchQueryParam {

    private Mode fcsURLMode;

    /** A list is kept as given; another collection is copied in its iteration order. */
    public void setResourceID(Collection<String> resourceid) {
        setResourceID(resourceid instanceof List ? (List<String>) resourceid : new ArrayList<>(resourceid));
    }

    public Mode getFCSURLMode() {
        return fcsURLMode;
    }

    public void setFCSURLMode(Mode fcsURLMode) {
        this.fcsURLMode = fcsURLMode;
    }

    /** The name must be a Mode constant exactly. */
    public void setFCSURLMode(String fcsURLMode) throws ParsingException {
        try {
            setFCSURLMode(Mode.valueOf(fcsURLMode));
        } catch (IllegalArgumentException e) {
            throw new ParsingException("Invalid fcs url mode parameter, " + e.getMessage());
        }
    }
}
