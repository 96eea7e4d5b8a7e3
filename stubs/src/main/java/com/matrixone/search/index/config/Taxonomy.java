// Stand-in for the PLM search-indexing config: not the real product. A category tree of the
// sample world (the first part of the objects' category paths, e.g. "types").
package com.matrixone.search.index.config;

public class Taxonomy extends Field {

    public Taxonomy(String name) {
        super(name, null, "STRING");
    }

    @Override
    public boolean isTaxonomy() {
        return true;
    }
}
