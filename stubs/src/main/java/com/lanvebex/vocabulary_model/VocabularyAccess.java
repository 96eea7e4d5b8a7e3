// Stand-in for the maker's vocabulary module: not the real product. The vocabularies, their
// predicate paths and the NLS of predicates and of predicate values, read from the sample world's
// "vocabularies" section.
package com.lanvebex.vocabulary_model;

import com.lanvebex.vocabulary_itfs.IVocabulary;
import com.lanvebex.vocabulary_itfs.IVocabularyAccess;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.db.Context;

import stubs.world.SampleWorld;

/**
 * Section format: {@code [{"name":"ds6w","predicates":[{"path":"ds6w:what\\ds6w:type",
 * "nls":{"en":..},"values":[{"name":"Document","group":"policy, optional","nls":{..}}]}]}]}.
 * A predicate is named by the last segment of its path. An NLS is looked up in a scope: a
 * vocabulary for its predicates, a predicate for its values.
 */
public class VocabularyAccess implements IVocabularyAccess {

    private record Vocabulary(String name, List<String> paths) implements IVocabulary {
        @Override
        public String getVocabularyName(Context context) {
            return name;
        }

        @Override
        public List<String> getAllPredicatesPaths(Context context) {
            return paths;
        }
    }

    /** A predicate or value {@code name} within {@code scope}, with its NLS per locale. */
    private record Term(String scope, String name, String group, Map<String, String> nls) {
    }

    private final List<IVocabulary> vocabularies = new ArrayList<>();
    private final List<Term> terms = new ArrayList<>();

    public VocabularyAccess() {
        for (JsonValue v : list(SampleWorld.get().json, "vocabularies")) {
            JsonObject voc = v.asJsonObject();
            String name = voc.getString("name");
            List<String> paths = new ArrayList<>();
            for (JsonValue p : list(voc, "predicates")) {
                JsonObject pred = p.asJsonObject();
                String path = pred.getString("path");
                String predicate = path.substring(path.lastIndexOf('\\') + 1);
                paths.add(path);
                terms.add(new Term(name, predicate, null, nls(pred)));
                for (JsonValue x : list(pred, "values")) {
                    JsonObject value = x.asJsonObject();
                    terms.add(new Term(predicate, value.getString("name"), value.getString("group", null), nls(value)));
                }
            }
            vocabularies.add(new Vocabulary(name, List.copyOf(paths)));
        }
    }

    @Override
    public List<IVocabulary> getAllVocabularies(Context context) {
        return new ArrayList<>(vocabularies);
    }

    @Override
    public String getNLSForValue(Context context, String vocabularyName, String predicateName, Locale locale) {
        return getNLSForValue(context, vocabularyName, predicateName, null, locale);
    }

    /** A blank group matches a term of any group; a miss gives "". */
    @Override
    public String getNLSForValue(Context context, String vocabularyName, String predicateName, String groupName, Locale locale) {
        boolean anyGroup = groupName == null || groupName.isBlank();
        for (Term t : terms) {
            if (t.scope.equalsIgnoreCase(String.valueOf(vocabularyName)) && t.name.equals(predicateName)
                    && (anyGroup || groupName.equals(t.group))) {
                String nls = locale == null ? null : t.nls.getOrDefault(locale.toLanguageTag(), t.nls.get(locale.getLanguage()));
                return nls != null ? nls : t.nls.getOrDefault("en", "");
            }
        }
        return "";
    }

    private static List<JsonValue> list(JsonObject o, String key) {
        JsonArray a = o.getJsonArray(key);
        return a == null ? List.of() : a;
    }

    private static Map<String, String> nls(JsonObject o) {
        Map<String, String> out = new LinkedHashMap<>();
        JsonObject n = o.getJsonObject("nls");
        if (n != null) n.forEach((k, v) -> out.put(k, n.getString(k)));
        return out;
    }
}
