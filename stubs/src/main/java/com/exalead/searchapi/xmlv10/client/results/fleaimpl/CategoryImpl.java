// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client.results.fleaimpl;

import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A category of a facet: its id is its full path ("facet/a/b"), its title the last level. */
public class CategoryImpl implements Category {
    private final String path, title;
    private final CategoryImpl parent;
    private final int depth;
    long count;
    final List<Category> children = new ArrayList<>();

    CategoryImpl(String path, String title, CategoryImpl parent, int depth) {
        this.path = path;
        this.title = title;
        this.parent = parent;
        this.depth = depth;
    }

    @Override
    public String getId() {
        return path;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getZapId() {
        return path;
    }

    @Override
    public String getData() {
        return null;
    }

    @Override
    public int getCount() {
        return (int) count;
    }

    @Override
    public long getHitCount() {
        return count;
    }

    @Override
    public long getScore() {
        return count;
    }

    /**
     * Every category is DISPLAYED in this stub whatever the query does, whereas the library
     * reports REFINED or EXCLUDED for categories that the query refines or excludes.
     */
    @Override
    public Topic.State getState() {
        return Topic.State.DISPLAYED;
    }

    @Override
    public int getDepthFromGroupRoot() {
        return depth;
    }

    @Override
    public long getNbClippedChildren() {
        return 0;
    }

    @Override
    public Category getParent() {
        return parent;
    }

    @Override
    public List<Category> getCategories() {
        return children;
    }

    @Override
    public Map<String, String> getInfos() {
        return Collections.emptyMap();
    }

    private static SearchClientException noAggregation() {
        return new SearchClientException("no aggregation was asked for this category");
    }

    @Override
    public double getDoubleAggregationValue(String name) throws SearchClientException {
        throw noAggregation();
    }

    @Override
    public double getDoubleAggregationValue(int index) throws SearchClientException {
        throw noAggregation();
    }

    @Override
    public long getLongAggregationValue(String name) throws SearchClientException {
        throw noAggregation();
    }

    @Override
    public long getLongAggregationValue(int index) throws SearchClientException {
        throw noAggregation();
    }

    @Override
    public String getStringAggregationValue(String name) throws SearchClientException {
        throw noAggregation();
    }

    @Override
    public String getStringAggregationValue(int index) throws SearchClientException {
        throw noAggregation();
    }
}
