// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.Collection;
import java.util.Map;

public interface Hit extends Comparable<Hit> {
    /** Keys of the hit infos. */
    enum InfoKey { did, slice, score, url, source, buildGroup }

    String getUrl();

    String getSource();

    String getBuildGroup();

    long getDid();

    int getSlice();

    long getScore();

    int getCollapsedHits();

    Map<String, String> getInfos();

    String getInfo(String name);

    String getInfo(InfoKey key);

    String getInfo(String name, String defaultValue);

    String getInfo(InfoKey key, String defaultValue);

    Collection<Meta> getMetas();

    Meta getMeta(String name);

    Collection<CategoryGroup> getCategoryGroups();

    CategoryGroup getCategoryGroup(String name);
}
