package com.lanvebex.federated_search.search_utils.answer;

import com.lanvebex.federated_search.search_utils.ErrorMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A search answer: its hits ("results", in engine order, with a placeholder where a hit was
 * refused so that later hits keep their index), its 6W facets and its infos.
 */
public class JSONAnswer {

    public final List<JSONHit> results = new ArrayList<>();
    public List<HitFacet> facets = new ArrayList<>();
    public final Infos infos = new Infos();

    /** Counts and dates of an answer. */
    public static class Infos {
        public boolean estimated;
        /** Hits the engine could return. */
        public long nhits;
        /** Documents that matched. */
        public long nmatches;
        /** Entries in results. */
        public int nresults;
        public IndexingDate indexingDate;
        public Map<String, Timestamp> timestamp;
        public Long timeLimit;
    }

    /** Last indexing date (ms) of each vault, or the error that kept it from being read. */
    public static class IndexingDate {
        public Map<String, Long> date = new HashMap<>();
        public ErrorMessage error;
    }

    /** Date mark of a recent-content answer. */
    public static class Timestamp {
    }

    public void addHit(JSONHit hit) {
        results.add(hit);
    }

    public JSONHit getHit(int index) {
        return results.get(index);
    }

    public int getNbHit() {
        return results.size();
    }

    /** Adds a facet counting hitCount search hits, with the engine's infos on the category. */
    public HitFacet addFacet(String sixw, String type, String field, List<String> object, long hitCount, Map<String, String> infos) {
        HitFacet facet = new HitFacet(sixw, type, field, object, hitCount, hitCount);
        if (infos != null) {
            facet.infos = infos;
        }
        facets.add(facet);
        return facet;
    }
}
