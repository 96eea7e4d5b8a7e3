package com.lanvebex.federated_search;

import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.SynthesisCategory;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Walks category trees into 6W tags. A category's path (its group root, then the titles down to
 * it) is read as one of:
 * <pre>
 * Top/ClassProperties/vocabulary/lineage.../field/xsd:type/value...
 * Top/NewClassProperties/vocabulary:predicate/field/xsd:type/value...
 * vocabulary/lineage.../field/xsd:type/value...
 * </pre>
 * Only categories of an allowed vocabulary that hold at least one value become tags. The tags are
 * the lineage (the predicate alone under NewClassProperties), values are unescaped, converted and
 * translated through the overridable hooks, and each tag goes to the interpreter through
 * processSixwTag, where subclasses may filter or rewrite it.
 */
public class Tag6wParser {

    /** How to read a kind of category. */
    public interface CategoryHandler<CategoryImpl> {
        String categoryTitle(CategoryImpl category);

        Collection<CategoryImpl> categoryChildren(CategoryImpl category);
    }

    /** Turns one tag into a result; a null result is dropped. */
    public interface Interpreter<CategoryImpl, Result> {
        Result processSixwTag(CategoryImpl category, String[] tags, String tag, String type, String[] values, String[] translateValues);
    }

    public static final CategoryHandler<Category> CATEGORY_HANDLER = new CategoryHandler<Category>() {
        @Override
        public String categoryTitle(Category category) {
            return category.getTitle();
        }

        @Override
        public Collection<Category> categoryChildren(Category category) {
            return category.getCategories();
        }
    };

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static final CategoryHandler<SynthesisCategory> SYNTHESIS_CATEGORY_HANDLER = new CategoryHandler<SynthesisCategory>() {
        @Override
        public String categoryTitle(SynthesisCategory category) {
            return category.getTitle();
        }

        @Override
        public Collection<SynthesisCategory> categoryChildren(SynthesisCategory category) {
            return (Collection<SynthesisCategory>) (Collection) category.getCategories();
        }
    };

    private static final String TOP = "Top";
    private static final String CLASS_PROPERTIES = "ClassProperties";
    private static final String NEW_CLASS_PROPERTIES = "NewClassProperties";
    private static final String XSD = "xsd:";

    private final Set<String> allowedVocabs;

    /** The path of the category being read; cleared by reset. */
    private final List<String> path = new ArrayList<>();

    public Tag6wParser(String[] allowedVocabs) {
        this.allowedVocabs = new HashSet<>(Arrays.asList(allowedVocabs));
    }

    protected void reset() {
        path.clear();
    }

    protected String unescapeTag(String value) {
        return value;
    }

    protected String unescapeObj(String value) {
        return value;
    }

    /** Converts one value of the tags' predicate (the last tag); by default unchanged. */
    protected String convert(List<String> tags, String value) {
        return value;
    }

    /** The display value of a value path, or null; by default null. */
    protected String translate(List<String> tags, Collection<String> rawValues) {
        return null;
    }

    /** Hands the tag to the interpreter. */
    public <CategoryImpl, Result> Result processSixwTag(CategoryHandler<CategoryImpl> handler, Interpreter<CategoryImpl, Result> interpreter,
            CategoryImpl category, String[] tags, String tag, String type, String[] values, String[] translateValues) {
        return interpreter.processSixwTag(category, tags, tag, type, values, translateValues);
    }

    /**
     * Walks the categories (depth first, parents before children) under the group root and adds the
     * interpreter's results to result.
     *
     * @return result
     */
    @SuppressWarnings("unchecked")
    public <CategoryImpl, Result> List<Result> parseCategory(List<Result> result, CategoryHandler<CategoryImpl> handler, String root,
            Collection<?> categories, Interpreter<CategoryImpl, Result> interpreter) {
        path.clear();
        if (root != null) {
            for (String segment : root.split("/")) {
                if (!segment.isEmpty()) {
                    path.add(segment);
                }
            }
        }
        walk(result, handler, (Collection<CategoryImpl>) categories, interpreter);
        return result;
    }

    private <CategoryImpl, Result> void walk(List<Result> result, CategoryHandler<CategoryImpl> handler, Collection<CategoryImpl> categories,
            Interpreter<CategoryImpl, Result> interpreter) {
        if (categories == null) {
            return;
        }
        for (CategoryImpl category : categories) {
            path.add(handler.categoryTitle(category));
            Result r = readTag(handler, interpreter, category);
            if (r != null) {
                result.add(r);
            }
            walk(result, handler, handler.categoryChildren(category), interpreter);
            path.remove(path.size() - 1);
        }
    }

    private <CategoryImpl, Result> Result readTag(CategoryHandler<CategoryImpl> handler, Interpreter<CategoryImpl, Result> interpreter,
            CategoryImpl category) {
        int n = path.size();
        int i = n > 0 && TOP.equals(path.get(0)) ? 1 : 0;
        if (i + 1 >= n) {
            return null;
        }
        String vocab;
        int tagStart;
        if (CLASS_PROPERTIES.equals(path.get(i))) {
            vocab = path.get(i + 1);
            tagStart = i + 2;
        } else if (NEW_CLASS_PROPERTIES.equals(path.get(i))) {
            String predicate = path.get(i + 1);
            vocab = predicate.contains(":") ? predicate.substring(0, predicate.indexOf(':')) : predicate;
            tagStart = i + 1;
        } else {
            vocab = path.get(i);
            tagStart = i + 1;
        }
        if (!allowedVocabs.contains(vocab)) {
            return null;
        }
        // the field before the type, and at least one value after it
        int xsd = tagStart + 1;
        while (xsd < n && !path.get(xsd).startsWith(XSD)) {
            xsd++;
        }
        if (xsd + 1 >= n) {
            return null;
        }
        String[] tags = new String[xsd - 1 - tagStart];
        for (int t = 0; t < tags.length; t++) {
            tags[t] = unescapeTag(path.get(tagStart + t));
        }
        String tag = unescapeTag(path.get(xsd - 1));
        String type = unescapeTag(path.get(xsd).substring(XSD.length()));
        List<String> tagList = Arrays.asList(tags);
        List<String> raw = new ArrayList<>();
        for (int v = xsd + 1; v < n; v++) {
            raw.add(unescapeObj(path.get(v)));
        }
        String[] values = new String[raw.size()];
        String[] translations = new String[raw.size()];
        boolean translated = false;
        for (int v = 0; v < values.length; v++) {
            values[v] = convert(tagList, raw.get(v));
            String t = translate(tagList, raw.subList(0, v + 1));
            translated |= t != null;
            translations[v] = t != null ? t : raw.get(v);
        }
        return processSixwTag(handler, interpreter, category, tags, tag, type, values, translated ? translations : new String[0]);
    }

    /** Pairs a result with its predicate, the last tag. */
    protected static <T> AbstractMap.SimpleImmutableEntry<String, T> pair(String[] tags, T value) {
        return new AbstractMap.SimpleImmutableEntry<>(tags.length == 0 ? "" : tags[tags.length - 1], value);
    }

    /** The results by predicate, null results included; a predicate met twice keeps its last. */
    protected static <T> Map<String, T> asMap(List<AbstractMap.SimpleImmutableEntry<String, T>> entries) {
        if (entries.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, T> map = new LinkedHashMap<>();
        for (AbstractMap.SimpleImmutableEntry<String, T> e : entries) {
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }
}
