// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.ArrayList;
import java.util.List;

/** A category of an expand answer's category synthesis: title, count of hits, sub-categories. */
public class SynthesisCategory {
    private final String title;
    private final long count;
    private final List<SynthesisCategory> categories = new ArrayList<>();

    public SynthesisCategory(String title, long count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public long getCount() {
        return count;
    }

    public List<SynthesisCategory> getCategories() {
        return categories;
    }
}
