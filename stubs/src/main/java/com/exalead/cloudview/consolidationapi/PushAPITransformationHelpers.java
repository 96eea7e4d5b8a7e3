// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.cloudview.consolidationapi;

import com.exalead.papi.helper.Document;

/** Marks pushed documents as the consolidation server expects them: managed, typed, linked. */
public final class PushAPITransformationHelpers {
    private PushAPITransformationHelpers() {
    }

    public static void setManaged(Document doc) {
        doc.addMeta("managed", "true");
    }

    /** The type and its super types, as type and flattenedtaxonomies "types/T". */
    public static void setType(Document doc, String type, String[] superTypes) {
        doc.addMeta("type", type);
        doc.addMeta("flattenedtaxonomies", "types/" + type);
        for (String t : superTypes) doc.addMeta("flattenedtaxonomies", "types/" + t);
    }

    /** An arc named arcName from the document dest to this one, kept as meta from_46_ARCNAME = dest. */
    public static void addArcFrom(Document doc, String arcName, String dest) {
        doc.addMeta(stubs.engine.Doc.escape("from." + arcName), dest);
    }
}
