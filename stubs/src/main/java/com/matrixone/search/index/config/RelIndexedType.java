// Stand-in for the PLM search-indexing config: not the real product. An indexed relationship type.
package com.matrixone.search.index.config;

import java.util.List;

public class RelIndexedType {
    private final String name;
    private final List<Field> fields;

    RelIndexedType(String name, List<Field> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public List<Field> indexedFields() {
        return fields;
    }
}
