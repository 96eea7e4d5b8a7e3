// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.List;
import java.util.Map;

/** A facet category with its hit count and sub-categories. */
public interface Category {
    String getId();

    String getTitle();

    String getPath();

    String getZapId();

    String getData();

    int getCount();

    long getHitCount();

    long getScore();

    Topic.State getState();

    int getDepthFromGroupRoot();

    long getNbClippedChildren();

    Category getParent();

    List<Category> getCategories();

    Map<String, String> getInfos();

    double getDoubleAggregationValue(String name) throws SearchClientException;

    double getDoubleAggregationValue(int index) throws SearchClientException;

    long getLongAggregationValue(String name) throws SearchClientException;

    long getLongAggregationValue(int index) throws SearchClientException;

    String getStringAggregationValue(String name) throws SearchClientException;

    String getStringAggregationValue(int index) throws SearchClientException;
}
