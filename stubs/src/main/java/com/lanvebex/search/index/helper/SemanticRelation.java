// Stand-in for the maker's search-indexing library: not the real product. Only what the code calls.
package com.lanvebex.search.index.helper;

import java.util.ArrayList;
import java.util.List;

/** A semantic relation: the path of objects it runs through and its attributes ("" when unset). */
public class SemanticRelation {
    public static class SemanticRelationElement {
        public final String phyid;

        SemanticRelationElement(String phyid) {
            this.phyid = phyid;
        }
    }

    public final List<SemanticRelationElement> pathElements = new ArrayList<>();
    public String role = "";
    public String category = "";
    public String idRel = "";
    public String appIndex = "";
}
