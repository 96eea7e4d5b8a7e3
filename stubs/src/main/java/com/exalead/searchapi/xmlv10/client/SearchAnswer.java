// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The answer of a search: hits of the requested page, facets, counts, infos and stats. */
public interface SearchAnswer {
    List<Hit> getHits();

    Iterator<Hit> getHitsIterator();

    Collection<CategoryGroup> getCategoryGroups();

    CategoryGroup getCategoryGroup(String name);

    Map<String, String> getInfos();

    /** Stats by name ("status" is ok, error or timeout). */
    @SuppressWarnings("rawtypes")
    Map getStats();

    long getNumberOfMatches();

    long getNumberOfRetrievableHits();
}
