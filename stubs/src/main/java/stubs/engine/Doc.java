// Stand-in for the search engine: not the real product. One indexed document of the in-memory engine.
package stubs.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A document: its did (position in the index), its fields (escaped lower-case names, several values
 * each), its category paths ("facet/level1/level2") and, for a relationship, the physical ids of its ends.
 */
public final class Doc {
    public final int did;
    public final String physicalid;
    public final Map<String, List<String>> fields = new LinkedHashMap<>();
    public final List<String> categories = new ArrayList<>();
    /** Ends of a relationship (physical ids), null for an object. */
    public String from, to;

    Doc(int did, String physicalid) {
        this.did = did;
        this.physicalid = physicalid;
        add("physicalid", physicalid);
    }

    /** Adds a value under a field name already in index form (see {@link #escape}). */
    void add(String name, String value) {
        if (value != null && !value.isEmpty()) {
            fields.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(value);
        }
    }

    public List<String> values(String name) {
        return fields.getOrDefault(name.toLowerCase(Locale.ROOT), List.of());
    }

    public String first(String name) {
        List<String> v = values(name);
        return v.isEmpty() ? null : v.get(0);
    }

    /** The box of the field "box" (xmin ymin zmin xmax ymax zmax, world coordinates), null without one. */
    double[] box() {
        String v = first("box");
        if (v == null) return null;
        String[] p = v.trim().split("[\\s,]+");
        double[] b = new double[6];
        for (int i = 0; i < 6; i++) b[i] = Double.parseDouble(p[i]);
        return b;
    }

    boolean isRelationship() {
        return from != null;
    }

    /** Field names as the index knows them: lower case, any other character than [a-z0-9] as _code_ (":" gives _58_, "_" gives _95_). */
    public static String escape(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(lower.length() + 8);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append('_').append((int) c).append('_');
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return did + ":" + physicalid;
    }
}
