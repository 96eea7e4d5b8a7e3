// Stand-in for the PLM search-indexing library: not the real product. Names of the indexed PLM
// parameters (typed values with ranges, on interfaces).
package com.matrixone.search.index;

import com.matrixone.search.index.impl.IndexingUtils;

import java.util.Locale;

public final class PLMParamDataModel {

    public enum PLMParamType {
        BOOLEAN("bool", true), DOUBLE("dbl", false), INTEGER("int", false), STRING("str", true);

        private final String prefix;
        private final boolean value;

        PLMParamType(String prefix, boolean value) {
            this.prefix = prefix;
            this.value = value;
        }

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public String getPrefix() {
            return prefix;
        }

        /** A plain value; false for the numeric types, which carry min/max ranges. */
        public boolean isValue() {
            return value;
        }
    }

    public enum PLMParamField {
        DISPLAY_UNIT, MAX, MAX_RANGE_PROP, MIN, MIN_RANGE_PROP, TITLE, VALUE, VALUE_SET;

        /** e.g. "minrangeprop" for MIN_RANGE_PROP. */
        public String getName() {
            return name().toLowerCase(Locale.ROOT).replace("_", "");
        }
    }

    private PLMParamDataModel() {
    }

    /** The index name of one part of a parameter: INTERFACE.TITLE.FIELD, escaped. */
    public static String createPropertyName(PLMParamField field, String interfaceName, String title) {
        return IndexingUtils.escapeFieldName(interfaceName + '.' + title + '.' + field.getName());
    }
}
