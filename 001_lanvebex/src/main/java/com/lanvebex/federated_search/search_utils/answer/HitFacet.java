package com.lanvebex.federated_search.search_utils.answer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One 6W category of an answer's facets: the predicate path (sixw), its field and xsd type, the
 * category value path (object) with its display values, and its counts: count is the category's
 * count, nbHits the number of search hits in it (0 for synthesis categories).
 */
public class HitFacet {
    public final String sixw;
    public final String type;
    public final String field;
    public final List<String> object;
    public final long count;
    public final long nbHits;
    public List<String> dispValue;
    public Map<String, String> infos = Collections.emptyMap();

    public HitFacet(String sixw, String type, String field, List<String> object, long count, long nbHits) {
        this.sixw = sixw;
        this.type = type;
        this.field = field;
        this.object = object;
        this.count = count;
        this.nbHits = nbHits;
    }

    public void setDispValue(List<String> dispValue) {
        this.dispValue = dispValue;
    }
}
