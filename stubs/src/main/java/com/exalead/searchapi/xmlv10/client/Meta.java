// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.ArrayList;
import java.util.List;

/** A named meta of a hit with one or more typed values. */
public class Meta {
    public enum MetaType { BINARY, DOUBLE, LONG, STRING, TEXT }

    private final String name;
    private final MetaType type;
    private final List<MetaValue> values = new ArrayList<>();

    public Meta(String name, MetaType type, List<String> values) {
        this.name = name;
        this.type = type;
        for (String v : values) {
            this.values.add(new MetaValue(type, v));
        }
    }

    public String getName() {
        return name;
    }

    public MetaType getType() {
        return type;
    }

    public List<MetaValue> getValues() {
        return values;
    }

    public MetaValue getValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    public String getStringValue() {
        return values.isEmpty() ? null : values.get(0).getStringValue();
    }

    public List<String> getStringValues() {
        List<String> out = new ArrayList<>();
        for (MetaValue v : values) {
            out.add(v.getStringValue());
        }
        return out;
    }

    public long[] getLongValues() {
        long[] out = new long[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = Long.parseLong(values.get(i).getStringValue().trim());
        }
        return out;
    }

    public double[] getDoubleValues() {
        double[] out = new double[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = Double.parseDouble(values.get(i).getStringValue().trim());
        }
        return out;
    }
}
