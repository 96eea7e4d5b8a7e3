/*
 * Adapts a SynthesisCategoryGroup to the CategoryGroup interface so synthesis results can be
 * walked like ordinary category groups. The constructor wraps each synthesis category in a
 * SynthesisCategoryWrapper, which wraps its own children in turn, so the whole tree is converted
 * once, up front. Only getCategories, getName and getRoot return data; every other member throws
 * RuntimeException("Not implemented").
 */
package com.lanvebex.cv.query.expand.synthesis_wrapper;

import com.exalead.searchapi.client.results.Hierarchical2DFacet;
import com.exalead.searchapi.client.results.MultiDimensionFacet;
import com.exalead.searchapi.xmlv10.client.AggregationFunction;
import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.CategoryGroupInfo;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SynthesisCategory;
import com.exalead.searchapi.xmlv10.client.SynthesisCategoryGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SynthesisCategoryGroupWrapper implements CategoryGroup{
    /**
     * May be null: the constructor then yields an empty category list, but getName and getRoot
     * need it non-null.
     */
    private final SynthesisCategoryGroup scg;
    
    /**
     * Built once in the constructor and handed out as is, so changes made through getCategories
     * stay in this wrapper.
     */
    private final List<Category> lsc;
    
    public SynthesisCategoryGroupWrapper (SynthesisCategoryGroup scg) {
        this.scg = scg;
        this.lsc = new ArrayList<>();
        if (this.scg != null) {
            // The cast through the raw List type is unchecked; a non-SynthesisCategory element
            // fails with ClassCastException at the loop variable. Null elements are still wrapped,
            // and each becomes a category with no children.
            for (SynthesisCategory sc : (List<SynthesisCategory>) (List) this.scg.getCategories()) 
                this.lsc.add(new SynthesisCategoryWrapper(sc));
        }
    }
    
    @Override
    public List<Category> getCategories() {
        return this.lsc;
    }
    
    /**
     * Like most members below, this throws a plain RuntimeException rather than returning data, so
     * callers must avoid it.
     */
    public Object additionalFacetData() {
        
        throw new RuntimeException("Not implemented");
    }
    
    /**
     * The declared IllegalStateException is never thrown; only RuntimeException comes out.
     */
    public Hierarchical2DFacet asHierarchical2DFacet() throws IllegalStateException {
        
        throw new RuntimeException("Not implemented");
    }
    
    public MultiDimensionFacet asMultiDimensionFacet() throws IllegalStateException {
        
        throw new RuntimeException("Not implemented");
    }
    
    /**
     * Deprecated tree iteration is not supported either; walk the tree downward through
     * getCategories instead.
     */
    @Deprecated
    public Iterator<Category> categoryTreeIterator() {
        
        throw new RuntimeException("Not implemented");
    }
  
    public List<AggregationFunction> getAggregationFunctions() {
        throw new RuntimeException("Not implemented");
    }

    public List<CategoryGroupInfo> getCategoryGroupInfos() {
        throw new RuntimeException("Not implemented");
    }
    
    public Iterable<Category> getCategoryTree() {
        throw new RuntimeException("Not implemented");
    }
    
    public Long getCount() {
        throw new RuntimeException("Not implemented");
    }
    
    /**
     * The declared SearchClientException is never thrown; aggregation lookups by name or by index
     * both fail with RuntimeException.
     */
    public double getDoubleAggregationValue(String string) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    public double getDoubleAggregationValue(int i) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    public Long getGlobalCount() {
        throw new RuntimeException("Not implemented");
    }
    
    public Iterable<Category> getLeafCategories() {
        throw new RuntimeException("Not implemented");
    }
    
    public long getLongAggregationValue(String string) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    public long getLongAggregationValue(int i) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    /**
     * The group name is the synthesis group's id.
     */
    @Override
    public String getName() {
        return this.scg.getId();
    }
    
    public Long getNbClippedCategories() {
        throw new RuntimeException("Not implemented");
    }
    
    public String getRefinementPolicy() {
        throw new RuntimeException("Not implemented");
    }
    
    /**
     * Passes the root straight through from the wrapped group.
     */
    public String getRoot() {
        return this.scg.getRoot();
    }
    
    public String getStringAggregationValue(String string) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    public String getStringAggregationValue(int i) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    public Long getTotalClippedCategories() {
        throw new RuntimeException("Not implemented");
    }
    
    /**
     * Group type, refinability and refinement policy are all unavailable on this wrapper.
     */
    public String getType() {
        throw new RuntimeException("Not implemented");
    }
    public boolean isRefinable() {
        throw new RuntimeException("Not implemented");
    }
    
    @Deprecated
    public Iterator<Category> leafCategoriesIterator() {
        throw new RuntimeException("Not implemented");
    }
}
