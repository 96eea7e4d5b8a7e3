// Stand-in for the PLM search-indexing config: not the real product. An indexed vault: its object
// and relationship types and category trees.
package com.matrixone.search.index.config;

import com.matrixone.search.index.flattening.AggregationRuleDefinition;

import java.util.List;

public class IndexedVault {
    private final String name;
    private final List<BOIndexedType> boTypes;
    private final List<RelIndexedType> relTypes;
    private final List<Taxonomy> taxonomies;

    IndexedVault(String name, List<BOIndexedType> boTypes, List<RelIndexedType> relTypes, List<Taxonomy> taxonomies) {
        this.name = name;
        this.boTypes = boTypes;
        this.relTypes = relTypes;
        this.taxonomies = taxonomies;
    }

    public String getName() {
        return name;
    }

    public List<BOIndexedType> getIndexedBOTypes() {
        return boTypes;
    }

    public List<RelIndexedType> getIndexedRelTypes() {
        return relTypes;
    }

    public List<Taxonomy> taxonomies() {
        return taxonomies;
    }

    /** No aggregation rules in the sample world. */
    public List<AggregationRuleDefinition> getAggregationRules() {
        return List.of();
    }
}
