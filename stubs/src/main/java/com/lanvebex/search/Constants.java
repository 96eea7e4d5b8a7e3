// Stand-in for the maker's search-indexing library: not the real product. Only what the code calls.
package com.lanvebex.search;

import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;

import java.util.Locale;

public final class Constants {
    private Constants() {
    }

    /**
     * Index meta names of the visualisation files: the CGR and 3D-thumbnail file metas are the file
     * type's prefix followed by the escaped file field, as the program's FileType names them.
     */
    public static final class Meta {
        public static final String CGR_PHYID = file("cgr", ".phyid");
        public static final String CGR_NAME = file("cgr", ".name");
        public static final String CGR_FORMAT = file("cgr", ".format");
        public static final String THREED_THB_PHYID = file("3dthb", ".phyid");
        public static final String THREED_THB_NAME = file("3dthb", ".name");
        public static final String THREED_THB_FORMAT = file("3dthb", ".format");
        /** Access key of a business object's navigation representation, on visualisation answers. */
        public static final String VISU_URL_NAVREP = "visuurlnavrep";

        private Meta() {
        }

        private static String file(String prefix, String field) {
            return prefix + RuleProcessorUtil.escapeFieldName(field).toLowerCase(Locale.ROOT);
        }
    }
}
