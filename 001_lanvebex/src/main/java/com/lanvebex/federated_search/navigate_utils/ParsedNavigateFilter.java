package com.lanvebex.federated_search.navigate_utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter of one primitive. An empty list means the criterion is not set. Relationship primitives
 * read rel_type, rel_attrs, bo_type and bo_attrs; semantic-relation primitives read role, semantics,
 * sr_id and appindex.
 */
public class ParsedNavigateFilter {
    public List<String> rel_type = new ArrayList<>();
    public List<Attributes> rel_attrs = new ArrayList<>();
    public List<String> bo_type = new ArrayList<>();
    public List<Attributes> bo_attrs = new ArrayList<>();
    public List<String> role = new ArrayList<>();
    public List<String> semantics = new ArrayList<>();
    public List<String> sr_id = new ArrayList<>();
    public List<String> appindex = new ArrayList<>();

    /** One group of attribute conditions, all to be met together; groups in a list are alternatives. */
    public static class Attributes {
        public final List<String> attrNames = new ArrayList<>();
        private final List<String> attrValues = new ArrayList<>();

        void add(String name, String value) {
            attrNames.add(name);
            attrValues.add(value);
        }

        public int size() {
            return attrNames.size();
        }

        public String attrName(int i) {
            return attrNames.get(i);
        }

        public String attrValue(int i) {
            return attrValues.get(i);
        }
    }
}
