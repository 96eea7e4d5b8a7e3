// Stand-in for the maker's search-indexing library: not the real product. Only what the code calls.
package com.lanvebex.search.index.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the semantic-relation path metas the index stores ({@code internal_path_<type>}). One meta
 * value holds the object's relations separated by the word {@code Sep}; each relation is
 * <pre>PS phyid1 phyid2 ... PE [SRROLE role] [SRCAT category] [SRIDREL id] [SRAPPINDEX index]</pre>
 * with the attribute values URL-encoded. {@link #getSRFilter} gives the phrase that matches one
 * attribute value in that text.
 */
public final class StructureNavigation {
    private static final String PATH_START = "PS";
    private static final String PATH_END = "PE";

    public enum SRAttribute {
        SR_MARKER_ROLE("SRROLE"), SR_MARKER_CAT("SRCAT"), SR_MARKER_IDREL("SRIDREL"), SR_MARKER_APPINDEX("SRAPPINDEX");

        final String marker;

        SRAttribute(String marker) {
            this.marker = marker;
        }
    }

    /** One relation read from the meta, with what went wrong reading it (empty when it read well). */
    public static class ParsedSemanticRelation {
        public final SemanticRelation sr = new SemanticRelation();
        public final List<Exception> errors = new ArrayList<>();
    }

    private StructureNavigation() {
    }

    public static String getSRFilter(SRAttribute attribute, String value) {
        return attribute.marker + " " + MetaText.encode(value);
    }

    public static List<ParsedSemanticRelation> parseCvResult(String value) {
        List<ParsedSemanticRelation> out = new ArrayList<>();
        for (List<String> words : MetaText.entries(value)) {
            out.add(parse(words));
        }
        return out;
    }

    private static ParsedSemanticRelation parse(List<String> words) {
        ParsedSemanticRelation psr = new ParsedSemanticRelation();
        int end = words.indexOf(PATH_END);
        if (!words.get(0).equals(PATH_START) || end < 0) {
            psr.errors.add(new IllegalArgumentException("relation without PS ... PE path: " + words));
            return psr;
        }
        for (String phyid : words.subList(1, end)) {
            psr.sr.pathElements.add(new SemanticRelation.SemanticRelationElement(phyid));
        }
        if (psr.sr.pathElements.isEmpty()) {
            psr.errors.add(new IllegalArgumentException("relation with an empty path: " + words));
        }
        for (int i = end + 1; i < words.size(); i += 2) {
            SRAttribute attribute = attribute(words.get(i));
            if (attribute == null || i + 1 >= words.size()) {
                psr.errors.add(new IllegalArgumentException("bad relation attribute at '" + words.get(i) + "': " + words));
                break;
            }
            String v = MetaText.decode(words.get(i + 1));
            switch (attribute) {
                case SR_MARKER_ROLE -> psr.sr.role = v;
                case SR_MARKER_CAT -> psr.sr.category = v;
                case SR_MARKER_IDREL -> psr.sr.idRel = v;
                case SR_MARKER_APPINDEX -> psr.sr.appIndex = v;
            }
        }
        return psr;
    }

    private static SRAttribute attribute(String word) {
        for (SRAttribute a : SRAttribute.values()) {
            if (a.marker.equals(word)) return a;
        }
        return null;
    }
}
