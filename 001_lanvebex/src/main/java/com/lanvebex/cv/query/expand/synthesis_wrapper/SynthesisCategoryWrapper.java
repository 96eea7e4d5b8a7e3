/*
 * Adapts one SynthesisCategory to the Category interface and recursively wraps its children, so a
 * synthesis category tree becomes a Category tree. Only getHitCount, getTitle and getCategories
 * return data, read from the wrapped category or from the child list built at construction. Every
 * other member throws RuntimeException("Not implemented"). The class is package-private and is
 * created by SynthesisCategoryGroupWrapper.
 */
package com.lanvebex.cv.query.expand.synthesis_wrapper;

import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SynthesisCategory;
import com.exalead.searchapi.xmlv10.client.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SynthesisCategoryWrapper implements Category {
    
    /**
     * May be null: the constructor then yields no children, but getHitCount and getTitle need it
     * non-null.
     */
    private final SynthesisCategory sc;
    private final List<Category> lc;
    
    /**
     * Recursion happens here: each child's constructor wraps that child's own children, so the
     * full subtree is converted depth-first before this constructor returns.
     */
    public SynthesisCategoryWrapper (SynthesisCategory sc) {
        this.sc = sc;
        this.lc = new ArrayList<>();
        if (this.sc != null) {
            for (SynthesisCategory category : (List<SynthesisCategory>) (List) this.sc.getCategories()) 
                add(category, this.lc);
        }
    }
    
    /**
     * Unlike the group wrapper, null children are skipped, so a wrapper's child list never
     * contains a wrapper built from null.
     */
    private static void add (SynthesisCategory sc, List<Category> lc) {
        if (sc != null) {
            lc.add(new SynthesisCategoryWrapper(sc));
        }
    }
    
    /**
     * The deprecated int count is unsupported; the hit count is available through getHitCount.
     */
    @Deprecated
    public int getCount() {
        throw new RuntimeException("Not implemented");
    }
    
    @Override
    public long getHitCount() {
        // Reads the count of the wrapped synthesis category on every call, so it always reflects
        // that object.
        return this.sc.getCount();
    }
    
    public long getScore() {
        throw new RuntimeException("Not implemented");
    }
    
    public Topic.State getState() {
        throw new RuntimeException("Not implemented");
    }
    
    @Deprecated
    public String getZapId() {
        throw new RuntimeException("Not implemented");
    }
    
    /**
     * Returns the child list built in the constructor, not a copy.
     */
    public List<Category> getCategories() {
        return this.lc;
    }
    
    public String getData() {
        
        throw new RuntimeException("Not implemented");
    }
    
    public int getDepthFromGroupRoot() {
        throw new RuntimeException("Not implemented");
    }
    
    public double getDoubleAggregationValue(String string) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    public double getDoubleAggregationValue(int i) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    public String getId() {
        throw new RuntimeException("Not implemented");
    }
    
    public Map<String, String> getInfos() {
        throw new RuntimeException("Not implemented");
    }
    
    public long getLongAggregationValue(String string) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    public long getLongAggregationValue(int i) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    public long getNbClippedChildren() {
        throw new RuntimeException("Not implemented");
    }
    
    /**
     * No parent link is kept, so the tree can only be walked downward.
     */
    public Category getParent() {
        throw new RuntimeException("Not implemented");
    }
    
    public String getPath() {
        throw new RuntimeException("Not implemented");
    }
    
    public String getStringAggregationValue(String string) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    public String getStringAggregationValue(int i) throws SearchClientException {
        throw new RuntimeException("Not implemented");
    }
    
    /**
     * Delegates straight to the wrapped category's title.
     */
    @Override
    public String getTitle() {
        return this.sc.getTitle();
    }
}
