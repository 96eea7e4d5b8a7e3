// Stand-in for the PLM search-indexing config: not the real product. A rule that indexes a value
// aggregated over related objects, as the field it fills.
package com.matrixone.search.index.flattening;

import com.matrixone.search.index.config.Field;

public class AggregationRuleDefinition {
    private final Field field;

    public AggregationRuleDefinition(Field field) {
        this.field = field;
    }

    public Field toField() {
        return field;
    }
}
