/*
 * Writes a search answer as JSON members into an object the caller has already opened and will
 * close. writeBody emits the "results" array, then "facets", then "infos", and hands each hit,
 * attribute, facet and indexing date to its own writer. The write and writeList helpers leave a
 * key out when its value is null, so optional members never appear as JSON null. Hits that are the
 * shared DELETE instance are skipped. Every writeStart here is matched by a writeEnd in the same
 * method, so the generator's nesting is back where it began when each method returns.
 */
package com.lanvebex.federated_search.search_utils.answer;

import com.lanvebex.federated_search.search_utils.ErrorMessageWriter;

import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Writes answers as JSON:
 * <pre>
 * "results": [{"attributes": [{"name": .., "type": .., "format": .., "field": .., "value": [..],
 *                              "disp_value": [..], "segments": [{"text": .., "highlighted": ..}, {"cut": true}]}],
 *              "csls": [..], "sort": [{"type": .., "value": ..}], "show_only": ..}],
 * "facets": [{"sixw": .., "type": .., "field": .., "object": [..], "disp_value": [..], "count": .., "nb_hits": .., "infos": {..}}],
 * "infos": {"nhits": .., "nmatches": .., "nresults": .., "estimated": .., "indexing_date": {"date": {vault: ms}, "error": {..}}, "time_limit": ..}
 * </pre>
 * Null members are left out.
 */
public final class SearchAnswerWriter {

    private SearchAnswerWriter() {
    }

    /** Writes the answer's members into the object already open on the generator. */
    public static void writeBody(JsonGenerator g, JSONAnswer answer) {
        g.writeStartArray("results");
        for (JSONHit hit : answer.results) {
            // The check is by identity with the one shared placeholder. A refused hit produces no
            // object, so three hits with one DELETE write two objects.
            if (hit != SearchAnswerConstant.JSONHIT.DELETE) {
                writeHit(g, hit);
            }
        }
        // Closing the results array here lets facets and infos become members of the same
        // enclosing object.
        g.writeEnd();
        // Facets are written even when null, as an empty array.
        writeFacets(g, answer.facets);
        JSONAnswer.Infos infos = answer.infos;
        g.writeStartObject("infos");
        // These four counters are always written. Only indexing_date and time_limit are optional.
        g.write("nhits", infos.nhits);
        g.write("nmatches", infos.nmatches);
        g.write("nresults", infos.nresults);
        g.write("estimated", infos.estimated);
        if (infos.indexingDate != null) {
            writeIndexingDate(g, infos.indexingDate, "indexing_date");
        }
        if (infos.timeLimit != null) {
            g.write("time_limit", infos.timeLimit);
        }
        g.writeEnd();
    }

    /**
     * "attributes" is always written, even when empty, while "csls" and "sort" are left out when
     * empty. csls and sortTypes must not be null, because isEmpty is called on them.
     */
    private static void writeHit(JsonGenerator g, JSONHit hit) {
        g.writeStartObject();
        g.writeStartArray("attributes");
        for (JSONHit.HitAttribute attribute : hit.attributes) {
            writeAttribute(g, attribute);
        }
        g.writeEnd();
        if (!hit.csls.isEmpty()) {
            g.writeStartArray("csls");
            for (JSONHit.CSL csl : hit.csls) {
                csl.toJSON(g);
            }
            g.writeEnd();
        }
        if (!hit.sortTypes.isEmpty()) {
            g.writeStartArray("sort");
            // Types and values are paired by index, so sortValues needs at least as many entries
            // as sortTypes or get(i) throws. A null type or value is dropped from its object, for
            // example type "string" with value null writes {"type": "string"}.
            for (int i = 0; i < hit.sortTypes.size(); i++) {
                g.writeStartObject();
                write(g, "type", hit.sortTypes.get(i));
                write(g, "value", hit.sortValues.get(i));
                g.writeEnd();
            }
            g.writeEnd();
        }
        if (hit.showOnly != null) {
            g.write("show_only", hit.showOnly);
        }
        g.writeEnd();
    }

    /** Writes the attribute as an object value (an array element). */
    public static void writeAttribute(JsonGenerator g, JSONHit.HitAttribute attribute) {
        g.writeStartObject();
        write(g, "name", attribute.name);
        write(g, "type", attribute.type);
        write(g, "format", attribute.format);
        write(g, "field", attribute.field);
        writeList(g, "value", attribute.value);
        writeList(g, "disp_value", attribute.dispValue);
        if (attribute.segments != null) {
            g.writeStartArray("segments");
            for (JSONHit.Segment segment : attribute.segments) {
                g.writeStartObject();
                // A segment with null text marks a cut: it becomes {"cut": true} and its
                // highlighted flag is not written.
                if (segment.text == null) {
                    g.write("cut", true);
                } else {
                    g.write("text", segment.text);
                    g.write("highlighted", segment.highlighted);
                }
                g.writeEnd();
            }
            g.writeEnd();
        }
        g.writeEnd();
    }

    /** Writes "facets": [..] into the object already open on the generator. */
    public static void writeFacets(JsonGenerator g, Collection<HitFacet> facets) {
        g.writeStartArray("facets");
        if (facets != null) {
            for (HitFacet facet : facets) {
                writeFacet(g, facet);
            }
        }
        g.writeEnd();
    }

    /** Writes the facet as an object value (an array element). */
    public static void writeFacet(JsonGenerator g, HitFacet facet) {
        g.writeStartObject();
        write(g, "sixw", facet.sixw);
        write(g, "type", facet.type);
        write(g, "field", facet.field);
        writeList(g, "object", facet.object);
        writeList(g, "disp_value", facet.dispValue);
        g.write("count", facet.count);
        g.write("nb_hits", facet.nbHits);
        // An empty infos map is left out like a null one. Entries with a null value are dropped by
        // write.
        if (facet.infos != null && !facet.infos.isEmpty()) {
            g.writeStartObject("infos");
            for (Map.Entry<String, String> e : facet.infos.entrySet()) {
                write(g, e.getKey(), e.getValue());
            }
            g.writeEnd();
        }
        g.writeEnd();
    }

    /** Writes name: {"date": {vault: ms, ..}, "error": {..}} into the object already open on the generator. */
    public static void writeIndexingDate(JsonGenerator g, JSONAnswer.IndexingDate indexingDate, String name) {
        // "date" is always written, as {} when the map is null or every timestamp in it is null.
        g.writeStartObject(name);
        g.writeStartObject("date");
        if (indexingDate.date != null) {
            for (Map.Entry<String, Long> e : indexingDate.date.entrySet()) {
                // A null timestamp is skipped, so that vault does not appear under "date".
                if (e.getValue() != null) {
                    g.write(e.getKey(), e.getValue());
                }
            }
        }
        g.writeEnd();
        if (indexingDate.error != null) {
            // The error object follows "date" inside the same named object.
            ErrorMessageWriter.write(g, indexingDate.error);
        }
        g.writeEnd();
    }

    /**
     * A null value omits the key entirely rather than writing JSON null.
     */
    private static void write(JsonGenerator g, String key, String value) {
        if (value != null) {
            g.write(key, value);
        }
    }

    /**
     * A null list omits the key, but a null element inside it is written as JSON null so positions
     * are kept: ["a", null] stays ["a", null].
     */
    private static void writeList(JsonGenerator g, String key, List<String> values) {
        if (values != null) {
            g.writeStartArray(key);
            for (String v : values) {
                if (v == null) {
                    g.writeNull();
                } else {
                    g.write(v);
                }
            }
            g.writeEnd();
        }
    }
}
