// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client.results.fleaimpl;

import com.exalead.searchapi.client.results.Hierarchical2DFacet;
import com.exalead.searchapi.client.results.MultiDimensionFacet;
import com.exalead.searchapi.xmlv10.client.AggregationFunction;
import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.CategoryGroupInfo;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A facet built from category paths: "facet/a/b" counts once for facet, a and a/b. Children are kept
 * in order of first appearance, at most maxPerLevel (negative: no limit) per level and maxDepth levels.
 */
public class CategoryGroupImpl implements CategoryGroup {
    private final String name, root;
    private final List<Category> roots = new ArrayList<>();
    private long count;

    public CategoryGroupImpl(String name) {
        this(name, name);
    }

    /** A facet whose categories sit under root (ids root/a/b). */
    public CategoryGroupImpl(String name, String root) {
        this.name = name;
        this.root = root;
    }

    /** Counts hits under this path, whose first level is the facet (levels split on unescaped '/'). */
    public void add(String path, long hits) {
        List<String> levels = split(path);
        add(levels.subList(1, levels.size()), hits);
    }

    /** Counts hits under these levels below the root. */
    public void add(List<String> levels, long hits) {
        count += hits;
        List<Category> level = roots;
        CategoryImpl parent = null;
        StringBuilder id = new StringBuilder(root);
        for (int i = 0; i < levels.size(); i++) {
            id.append('/').append(levels.get(i));
            CategoryImpl found = null;
            for (Category c : level) if (c.getId().contentEquals(id)) found = (CategoryImpl) c;
            if (found == null) {
                found = new CategoryImpl(id.toString(), levels.get(i), parent, i);
                level.add(found);
            }
            found.count += hits;
            parent = found;
            level = found.children;
        }
    }

    /** Drops the children past maxPerLevel and the levels past maxDepth (negative: keep). */
    public void clip(int maxPerLevel, int maxDepth) {
        clip(roots, maxPerLevel, maxDepth, 1);
    }

    private static void clip(List<Category> level, int maxPerLevel, int maxDepth, int depth) {
        if (maxDepth >= 0 && depth > maxDepth) {
            level.clear();
            return;
        }
        if (maxPerLevel > 0 && level.size() > maxPerLevel) level.subList(maxPerLevel, level.size()).clear();
        for (Category c : level) clip(c.getCategories(), maxPerLevel, maxDepth, depth + 1);
    }

    public static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\\' && i + 1 < path.length()) {
                cur.append(c).append(path.charAt(++i));
            } else if (c == '/') {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRoot() {
        return root;
    }

    @Override
    public String getType() {
        return "category";
    }

    @Override
    public List<Category> getCategories() {
        return roots;
    }

    private List<Category> tree(boolean leavesOnly) {
        List<Category> out = new ArrayList<>();
        walk(roots, out, leavesOnly);
        return out;
    }

    private static void walk(List<Category> level, List<Category> out, boolean leavesOnly) {
        for (Category c : level) {
            if (!leavesOnly || c.getCategories().isEmpty()) out.add(c);
            walk(c.getCategories(), out, leavesOnly);
        }
    }

    @Override
    public Iterable<Category> getCategoryTree() {
        return tree(false);
    }

    @Override
    public Iterator<Category> categoryTreeIterator() {
        return tree(false).iterator();
    }

    @Override
    public Iterable<Category> getLeafCategories() {
        return tree(true);
    }

    @Override
    public Iterator<Category> leafCategoriesIterator() {
        return tree(true).iterator();
    }

    @Override
    public List<CategoryGroupInfo> getCategoryGroupInfos() {
        return new ArrayList<>();
    }

    @Override
    public List<AggregationFunction> getAggregationFunctions() {
        return new ArrayList<>();
    }

    @Override
    public Long getCount() {
        return count;
    }

    @Override
    public Long getGlobalCount() {
        return count;
    }

    /**
     * Always 0 in this stub, even after clip() has dropped categories, whereas the library reports
     * how many categories the engine clipped from the answer.
     */
    @Override
    public Long getNbClippedCategories() {
        return 0L;
    }

    @Override
    public Long getTotalClippedCategories() {
        return 0L;
    }

    @Override
    public String getRefinementPolicy() {
        return "refine";
    }

    @Override
    public boolean isRefinable() {
        return true;
    }

    @Override
    public Object additionalFacetData() {
        return null;
    }

    @Override
    public Hierarchical2DFacet asHierarchical2DFacet() throws IllegalStateException {
        throw new IllegalStateException(name + " is not a 2D facet");
    }

    @Override
    public MultiDimensionFacet asMultiDimensionFacet() throws IllegalStateException {
        throw new IllegalStateException(name + " is not a multi-dimension facet");
    }

    private SearchClientException noAggregation() {
        return new SearchClientException("no aggregation was asked for facet " + name);
    }

    @Override
    public double getDoubleAggregationValue(String n) throws SearchClientException {
        throw noAggregation();
    }

    @Override
    public double getDoubleAggregationValue(int i) throws SearchClientException {
        throw noAggregation();
    }

    @Override
    public long getLongAggregationValue(String n) throws SearchClientException {
        throw noAggregation();
    }

    @Override
    public long getLongAggregationValue(int i) throws SearchClientException {
        throw noAggregation();
    }

    @Override
    public String getStringAggregationValue(String n) throws SearchClientException {
        throw noAggregation();
    }

    @Override
    public String getStringAggregationValue(int i) throws SearchClientException {
        throw noAggregation();
    }
}
