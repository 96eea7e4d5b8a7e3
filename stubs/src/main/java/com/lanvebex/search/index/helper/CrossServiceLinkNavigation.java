// Stand-in for the maker's search-indexing library: not the real product. Only what the code calls.
package com.lanvebex.search.index.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the cross-service link metas the index stores ({@code internal_link_<type>}). One meta value
 * holds the object's links separated by the word {@code Sep}; each link is
 * <pre>CSLURI uri CSLTYPE type CSLID id [CSLSERVICE service] [CSLAPPDATA data] [CSLATTR key=value]...</pre>
 * with every value (and attribute key and value) URL-encoded. {@link #getCSLFilter} gives the phrase
 * that matches one property value in that text.
 */
public final class CrossServiceLinkNavigation {
    private static final String URI = "CSLURI", TYPE = "CSLTYPE", ID = "CSLID", SERVICE = "CSLSERVICE", APPDATA = "CSLAPPDATA", ATTR = "CSLATTR";

    public enum CSLProperty {
        CSL_MARKER_URI(URI);

        final String marker;

        CSLProperty(String marker) {
            this.marker = marker;
        }
    }

    public static class CrossServiceLink {
        private String uri, linkType, linkId, service, appData;
        private final Map<String, String> attributes = new LinkedHashMap<>();

        public String getUri() {
            return uri;
        }

        public String getLinkType() {
            return linkType;
        }

        public String getLinkId() {
            return linkId;
        }

        public String getService() {
            return service;
        }

        public String getAppData() {
            return appData;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }
    }

    /** One link read from the meta, with what went wrong reading it (empty when it read well). */
    public static class ParsedCrossServiceLink {
        public final CrossServiceLink link = new CrossServiceLink();
        public final List<Exception> errors = new ArrayList<>();
    }

    private CrossServiceLinkNavigation() {
    }

    public static String getCSLFilter(CSLProperty property, String value) {
        return property.marker + " " + MetaText.encode(value);
    }

    public static List<ParsedCrossServiceLink> parseCvResult(String value) {
        List<ParsedCrossServiceLink> out = new ArrayList<>();
        for (List<String> words : MetaText.entries(value)) {
            out.add(parse(words));
        }
        return out;
    }

    private static ParsedCrossServiceLink parse(List<String> words) {
        ParsedCrossServiceLink p = new ParsedCrossServiceLink();
        CrossServiceLink l = p.link;
        for (int i = 0; i < words.size(); i += 2) {
            if (i + 1 >= words.size()) {
                p.errors.add(new IllegalArgumentException("link property '" + words.get(i) + "' without value: " + words));
                break;
            }
            String key = words.get(i), word = words.get(i + 1), v = MetaText.decode(word);
            switch (key) {
                case URI -> l.uri = v;
                case TYPE -> l.linkType = v;
                case ID -> l.linkId = v;
                case SERVICE -> l.service = v;
                case APPDATA -> l.appData = v;
                case ATTR -> {
                    int eq = word.indexOf('=');
                    if (eq < 0) {
                        p.errors.add(new IllegalArgumentException("link attribute without '=': " + v));
                    } else {
                        l.attributes.put(MetaText.decode(word.substring(0, eq)), MetaText.decode(word.substring(eq + 1)));
                    }
                }
                default -> p.errors.add(new IllegalArgumentException("unknown link property '" + key + "': " + words));
            }
        }
        if (l.uri == null || l.linkType == null || l.linkId == null) {
            p.errors.add(new IllegalArgumentException("link without uri, type or id: " + words));
        }
        return p;
    }
}
