package com.lanvebex.federated_search.search_utils.answer;

import jakarta.json.stream.JsonGenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One hit of an answer: its attributes (the id as "resourceid", the icon as "type_icon_url", the 2D
 * thumbnail as "preview_url", 6W facets, selected predicates, snippets), its cross-service links,
 * its sort keys and whether it may only be shown.
 */
public class JSONHit {

    public final List<HitAttribute> attributes = new ArrayList<>();
    public final List<CSL> csls = new ArrayList<>();
    public final List<String> sortTypes = new ArrayList<>();
    public final List<String> sortValues = new ArrayList<>();
    public Boolean showOnly;

    /** One named value list of a hit, with optional display values and snippet segments. */
    public static class HitAttribute {
        public String name;
        public String type;
        public String format;
        public String field;
        public List<String> value = new ArrayList<>();
        public List<String> dispValue;
        public List<Segment> segments;

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public void setValue(String value) {
            this.value = new ArrayList<>();
            this.value.add(value);
        }

        /** Copied, so the list stays growable whatever was given. */
        public void setValue(List<String> value) {
            this.value = new ArrayList<>(value);
        }

        public void setDispValue(List<String> dispValue) {
            this.dispValue = dispValue;
        }

        /** Marks where the snippet text was cut. */
        public void addTextCut() {
            addSegment(new Segment(false, null));
        }

        public void addTextSeg(boolean highlighted, String text) {
            addSegment(new Segment(highlighted, text));
        }

        private void addSegment(Segment segment) {
            if (segments == null) {
                segments = new ArrayList<>();
            }
            segments.add(segment);
        }
    }

    /** A piece of snippet text, highlighted when it matched the query; a cut has no text. */
    public static final class Segment {
        public final boolean highlighted;
        public final String text;

        Segment(boolean highlighted, String text) {
            this.highlighted = highlighted;
            this.text = text;
        }
    }

    /** A cross-service link of the hit. */
    public static class CSL {
        public final String uri;
        public final String linkType;
        public final String linkId;
        public String appdata;
        public String service;
        public final Map<String, String> attributes = new LinkedHashMap<>();

        public CSL(String uri, String linkType, String linkId) {
            this.uri = uri;
            this.linkType = linkType;
            this.linkId = linkId;
        }

        /** Writes the link as an object value (an array element). */
        public void toJSON(JsonGenerator g) {
            g.writeStartObject();
            write(g, "uri", uri);
            write(g, "link_type", linkType);
            write(g, "link_id", linkId);
            write(g, "appdata", appdata);
            write(g, "service", service);
            g.writeStartObject("attributes");
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                write(g, e.getKey(), e.getValue());
            }
            g.writeEnd();
            g.writeEnd();
        }

        private static void write(JsonGenerator g, String key, String value) {
            if (value != null) {
                g.write(key, value);
            }
        }
    }

    public void add(HitAttribute attribute) {
        attributes.add(attribute);
    }

    public void addAttribute(String name, String type, String value) {
        addAttribute(name, type, value, null);
    }

    /** @param dispValue the display value, left out when null */
    public void addAttribute(String name, String type, String value, String dispValue) {
        HitAttribute attribute = new HitAttribute();
        attribute.name = name;
        attribute.type = type;
        attribute.setValue(value);
        if (dispValue != null) {
            attribute.setDispValue(List.of(dispValue));
        }
        attributes.add(attribute);
    }

    /** Adds the 6W tag sixw of the hit, of the given xsd type and field, with its value path. */
    public HitAttribute addFacet(String sixw, String type, String field, List<String> values) {
        HitAttribute attribute = new HitAttribute();
        attribute.name = sixw;
        attribute.type = type;
        attribute.field = field;
        attribute.format = "ds6w_facet";
        attribute.setValue(values);
        attributes.add(attribute);
        return attribute;
    }

    public HitAttribute addSnippet(String name) {
        HitAttribute attribute = new HitAttribute();
        attribute.name = name;
        attribute.format = "snippet";
        attributes.add(attribute);
        return attribute;
    }

    public void addResourceID(String resourceId) {
        addAttribute("resourceid", "string", resourceId);
    }

    public void addIcon(String url) {
        addAttribute("type_icon_url", "string", url);
    }

    public void addThumbnail2D(String url) {
        addAttribute("preview_url", "string", url);
    }

    public void addShowOnly(boolean showOnly) {
        this.showOnly = showOnly;
    }

    public void addCSL(CSL csl) {
        csls.add(csl);
    }

    /** One sort key: its data model type and its value. */
    public void addSort(String type, String value) {
        sortTypes.add(type);
        sortValues.add(value);
    }

    /** Sort keys paired by position. */
    public void addSort(List<String> types, List<String> values) {
        sortTypes.addAll(types);
        sortValues.addAll(values);
    }
}
