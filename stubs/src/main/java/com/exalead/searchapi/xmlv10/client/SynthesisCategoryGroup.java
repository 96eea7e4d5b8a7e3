// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.ArrayList;
import java.util.List;

/** One facet of an expand answer's category synthesis. */
public class SynthesisCategoryGroup {
    private final String id;
    private final String root;
    private final List<SynthesisCategory> categories = new ArrayList<>();

    public SynthesisCategoryGroup(String id, String root) {
        this.id = id;
        this.root = root;
    }

    public String getId() {
        return id;
    }

    public String getRoot() {
        return root;
    }

    public List<SynthesisCategory> getCategories() {
        return categories;
    }
}
