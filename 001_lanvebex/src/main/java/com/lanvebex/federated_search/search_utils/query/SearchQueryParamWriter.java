/*
 * Serializes a search request into one JSON object through a streaming JsonGenerator.
 * writeSearchQueryParam opens the object and has writeSearchQueryKeys emit the search keys, named
 * by the constants imported from SearchQueryParamParser. It then appends one string for each
 * non-empty sign-in entry and closes the object. writeString and writeList skip null values, so
 * optional keys that are absent are left out. The result count, start and the with-flags are
 * written every time. A caller of writeSearchQueryKeys must already have an object open on the
 * generator and must close it itself.
 */
package com.lanvebex.federated_search.search_utils.query;

import static com.lanvebex.federated_search.search_utils.query.SearchQueryParamParser.*;

import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes a search request back as the JSON object that {@link SearchQueryParamParser} reads. Null
 * values are left out.
 */
public final class SearchQueryParamWriter {

    private SearchQueryParamWriter() {
    }

    /**
     * @param paramSetAPI sign-in values to write with the request (the first value of each key),
     *                    may be null
     */
    public static void writeSearchQueryParam(JsonGenerator g, SearchQueryParamInterface param, Map<String, Set<String>> paramSetAPI) {
        g.writeStartObject();
        writeSearchQueryKeys(g, param);
        if (paramSetAPI != null) {
            for (Map.Entry<String, Set<String>> e : paramSetAPI.entrySet()) {
                // Empty sets are skipped because iterator().next() would throw
                // NoSuchElementException on them. For a set with several values, only the first
                // one its iterator yields is written, so which value that is depends on the set's
                // iteration order.
                if (!e.getValue().isEmpty()) {
                    g.write(e.getKey(), e.getValue().iterator().next());
                }
            }
        }
        // The sign-in entries share the request object with the search keys and are written after
        // them.
        g.writeEnd();
    }

    /** Writes the search keys into the object already open on the generator. */
    public static void writeSearchQueryKeys(JsonGenerator g, SearchQueryParamInterface param) {
        writeString(g, QUERY, param.getQuery());
        writeString(g, LABEL, param.getLabel());
        g.write(NRESULTS, param.getNresults());
        g.write(START, param.getStart());
        writeList(g, ORDER_FIELD, param.getMultiOrderField());
        // Each Order is written by its enum name, and the array stays in list order. A null list
        // leaves the key out, and an empty list writes [].
        if (param.getMultiOrderBy() != null) {
            g.writeStartArray(ORDER_BY);
            for (Order order : param.getMultiOrderBy()) {
                g.write(order.name());
            }
            g.writeEnd();
        }
        writeList(g, SELECT_PREDICATE, param.getSelectPredicate());
        writeList(g, SELECT_SNIPPETS, param.getSelectSnippets());
        writeList(g, SELECT_SYNTHESIS, param.getSelectSynthesis());
        writeList(g, SELECT_EXCLUDE_SYNTHESIS, param.getSelectExcludeSynthesis());
        writeList(g, SELECT_FILE, param.getSelectFile());
        writeList(g, SELECT_CSL, param.getSelectCSL());
        writeList(g, SELECT_UOM, param.getSelectUOM());
        // Each map entry becomes a string member of a nested object, so an empty map writes {}.
        if (param.getSelectUnit() != null) {
            g.writeStartObject(SELECT_UNIT);
            for (Map.Entry<String, String> e : param.getSelectUnit().entrySet()) {
                g.write(e.getKey(), e.getValue());
            }
            g.writeEnd();
        }
        writeList(g, RESOURCEID_IN, param.getResourceIdIn());
        writeList(g, RESOURCEID_NOTIN, param.getResourceIdNotIn());
        // Writes an object keyed by refine name, each key holding an array of tagger objects. In a
        // tagger, field and object are left out when null, while type and excluded are always
        // written.
        if (param.getRefine() != null) {
            g.writeStartObject(REFINE);
            for (Map.Entry<String, List<RefineTagger>> e : param.getRefine().entrySet()) {
                g.writeStartArray(e.getKey());
                for (RefineTagger tagger : e.getValue()) {
                    g.writeStartObject();
                    writeList(g, "field", tagger.getField());
                    g.write("type", tagger.getType());
                    writeList(g, "object", tagger.getObject());
                    g.write("excluded", tagger.isExcluded());
                    g.writeEnd();
                }
                g.writeEnd();
            }
            g.writeEnd();
        }
        writeString(g, LOCALE, param.getLocale());
        g.write(WITH_NLS, param.getWithNLS());
        g.write(WITH_SYNTHESIS, param.getWithSynthesis());
        g.write(WITH_SYNTHESIS_ATTRIBUTE, param.getWithSynthesisAttribute());
        g.write(WITH_SYNTHESIS_HIERARCHICAL, param.getWithSynthesisHierarchical());
        g.write(WITH_SYNTHESIS_REFINE, param.getWithSynthesisRefine());
        g.write(WITH_EXCLUDE_SYNTHESIS_ONLY, param.getWithExcludeSynthesisOnly());
        g.write(WITH_NON_SEARCHABLE_SEARCH, param.getWithNonSearchableSearch());
        g.write(WITH_INDEXING_DATE, param.getWithIndexingDate());
        // A null value for this flag leaves the key out instead of failing when it is unboxed.
        if (param.isMono6W() != null) {
            g.write(ENABLE_MONO_SIXW, param.isMono6W());
        }
        g.write(UNESCAPE_SLASHES, param.unescapeSlashesInAttributeValues());
    }

    public static void writeString(JsonGenerator g, String key, String value) {
        if (value != null) {
            g.write(key, value);
        }
    }

    /**
     * A null collection leaves the key out altogether, while an empty one writes an empty array.
     * The elements are passed to g.write in iteration order.
     */
    public static void writeList(JsonGenerator g, String key, Collection<String> values) {
        if (values != null) {
            g.writeStartArray(key);
            for (String v : values) {
                g.write(v);
            }
            g.writeEnd();
        }
    }
}
