// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import com.exalead.searchapi.client.results.Hierarchical2DFacet;
import com.exalead.searchapi.client.results.MultiDimensionFacet;

import java.util.Iterator;
import java.util.List;

/** A facet: a named group of categories under a root. */
public interface CategoryGroup {
    String getName();

    String getRoot();

    String getType();

    List<Category> getCategories();

    Iterable<Category> getCategoryTree();

    Iterator<Category> categoryTreeIterator();

    Iterable<Category> getLeafCategories();

    Iterator<Category> leafCategoriesIterator();

    List<CategoryGroupInfo> getCategoryGroupInfos();

    List<AggregationFunction> getAggregationFunctions();

    Long getCount();

    Long getGlobalCount();

    Long getNbClippedCategories();

    Long getTotalClippedCategories();

    String getRefinementPolicy();

    boolean isRefinable();

    Object additionalFacetData();

    Hierarchical2DFacet asHierarchical2DFacet() throws IllegalStateException;

    MultiDimensionFacet asMultiDimensionFacet() throws IllegalStateException;

    double getDoubleAggregationValue(String name) throws SearchClientException;

    double getDoubleAggregationValue(int index) throws SearchClientException;

    long getLongAggregationValue(String name) throws SearchClientException;

    long getLongAggregationValue(int index) throws SearchClientException;

    String getStringAggregationValue(String name) throws SearchClientException;

    String getStringAggregationValue(int index) throws SearchClientException;
}
