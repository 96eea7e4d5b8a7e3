package com.lanvebex.federated_search.search_utils;

import java.util.List;

/**
 * A 6W tag: the predicate path (sixw), its xsd type, its field (e.g. implicit, explicit) and the
 * category value path (object).
 */
public class Tag6w {
    private final String sixw;
    private final String type;
    private final String field;
    private final List<String> object;

    public Tag6w(String sixw, String type, String field, List<String> object) {
        this.sixw = sixw;
        this.type = type;
        this.field = field;
        this.object = object;
    }

    /** The tag as the ds6w category field holds it: sixw/field/xsd:type/object1/object2... */
    public String getENOVIARefineId() {
        StringBuilder sb = new StringBuilder(sixw).append('/').append(field).append("/xsd:").append(type);
        for (String o : object) {
            sb.append('/').append(o);
        }
        return sb.toString();
    }
}
