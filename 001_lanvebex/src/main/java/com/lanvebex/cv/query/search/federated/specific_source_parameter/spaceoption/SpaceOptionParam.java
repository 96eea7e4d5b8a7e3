/*
 * Holds the per-request source options that SpaceOptionParser fills from the "option" JSON object:
 * the FCS URL mode, two search flags, a bucket name, the enable_mono_sixw and
 * with_synthesis_ranged settings, and facet depth and width settings keyed by facet name. The
 * constructor picks a starting mode from the query kind, and parsed values then overwrite it, so
 * the object must be constructed before parsing.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter.spaceoption;

import com.lanvebex.cv.config.FCSURLConfig;
import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.fcs.Mode;

import java.util.HashMap;
import java.util.Map;

public class SpaceOptionParam {
    private Mode fcsURLMode;
    private boolean with_idx_search = false;

    private boolean with_rel_search = false;

    private String dosBucket = null;
    /**
     * Boxed so that null can mean the request never set it, unlike the primitive flags, which
     * start at false.
     */
    public Boolean enable_mono_sixw = null;
    public boolean with_synthesis_ranged = false;

    /**
     * Keys are lower-cased facet names; the parser rejects the request once more than 10 entries
     * are stored here.
     */
    public Map<String, IFacetsConfigurationLoader.FacetConfigParam> facetParams = new HashMap<>();

    public SpaceOptionParam(AvailableQueryEnum aqe) {
        // The six expand and view style kinds share the expand mode, fetch_v2 and federatedsearch
        // each get their own, and any other kind falls back to DIRECT.
        switch (aqe) {
        case expand:
        case expand3D:
        case zone:
        case multiexpand:
        case wrap:
        case view:
            fcsURLMode = FCSURLConfig.expandFCSURLMode(null);
            break;
        case fetch_v2:
            fcsURLMode = FCSURLConfig.fetchFCSURLMode(null);
            break;
        case federatedsearch:
            fcsURLMode = FCSURLConfig.searchFCSURLMode(null);
            break;
        default:
            fcsURLMode = Mode.DIRECT;
            break;
        }
    }

    public void setDOSBucket(String bucket) {
        dosBucket = bucket;
    }

    /**
     * Converts by exact enum constant name, so an unknown name is reported as a ParsingException
     * that carries the enum error message instead of escaping as IllegalArgumentException.
     */
    public void setFCSURLMode(String newMode) throws ParsingException {
        try {
            setFCSURLMode(Mode.valueOf(newMode));
        } catch (IllegalArgumentException e) {
            throw new ParsingException("Invalid fcs url mode parameter, " + e.getMessage());
        }
    }

    /**
     * A null mode is ignored, which keeps the constructor's choice or an earlier setting in place.
     */
    public void setFCSURLMode(Mode newMode) {
        if (newMode != null) {
            fcsURLMode = newMode;
        }
    }

    public String dosBucket() {
        return dosBucket;
    }

    public Mode fcsRedirectURL() {
        return fcsURLMode;
    }

    public void setWithNonSearchableSearch(boolean withIdxSearch) {
        with_idx_search = withIdxSearch;
    }

    /** {@link #setWithNonSearchableSearch} */
    public boolean getWithNonSearchableSearch() {
        return with_idx_search;
    }

    public void setWithRelSearch(boolean withRelSearch) {
        with_rel_search = withRelSearch;
    }

    /** {@link #setWithRelSearch} */
    public boolean getWithRelSearch() {
        return with_rel_search;
    }
}
