// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The parameters of a search request, in order; a name may repeat (addParameter). */
public class SearchQuery {
    private final String label;
    private final List<SearchParameter> parameters = new ArrayList<>();

    public SearchQuery() {
        this(null);
    }

    /** @param label names the query in logs only */
    public SearchQuery(String label) {
        this.label = label;
    }

    public void addParameter(String name, String value) {
        parameters.add(new SearchParameter(name, value));
    }

    /** Replaces every value of the name by this one. */
    public void setParameter(String name, String value) {
        removeParameter(name);
        addParameter(name, value);
    }

    public void removeParameter(String name) {
        parameters.removeIf(p -> p.getName().equals(name));
    }

    /** The first parameter of the name, or null. */
    public SearchParameter getParameter(String name) {
        for (SearchParameter p : parameters) {
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    public String getParameterValue(String name) {
        SearchParameter p = getParameter(name);
        return p == null ? null : p.getValue();
    }

    public List<SearchParameter> getParametersList(String name) {
        List<SearchParameter> out = new ArrayList<>();
        for (SearchParameter p : parameters) {
            if (p.getName().equals(name)) out.add(p);
        }
        return out;
    }

    /** Every parameter, in order. */
    public List<SearchParameter> getParameters() {
        return new ArrayList<>(parameters);
    }

    /** The request as a URL query string. */
    public String buildRequest() {
        StringBuilder sb = new StringBuilder();
        for (SearchParameter p : parameters) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(p.getName(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return (label == null ? "" : label + " ") + parameters;
    }
}
