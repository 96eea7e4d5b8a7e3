// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.papi.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A document to push: its URI and its metas (index names). */
public class Document {
    private final String uri;
    private final Map<String, List<String>> metas = new LinkedHashMap<>();
    private String stamp;

    public Document(String uri) {
        this.uri = uri;
    }

    public void addMeta(String name, String value) {
        metas.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public String getUri() {
        return uri;
    }

    public String getStamp() {
        return stamp;
    }

    public Map<String, List<String>> getMetas() {
        return metas;
    }
}
