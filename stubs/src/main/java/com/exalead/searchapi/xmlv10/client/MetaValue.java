// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** One value of a meta, kept as its string form with the meta type. */
public class MetaValue {
    private final Meta.MetaType type;
    private final String value;

    public MetaValue(Meta.MetaType type, String value) {
        this.type = type;
        this.value = value;
    }

    public Meta.MetaType getType() {
        return type;
    }

    public String getStringValue() {
        return value;
    }

    public byte[] getBytesValue() {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /** Text values as segments: words of the highlighted set are marked. */
    public List<Text> getTextValue() {
        List<Text> texts = new ArrayList<>();
        if (value != null) {
            texts.add(new TextSeg(value, false));
        }
        return texts;
    }

    @Override
    public String toString() {
        return value;
    }
}
