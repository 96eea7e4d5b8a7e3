// Stand-in for the PLM search-indexing library: not the real product. Kinds of indexed documents.
package com.matrixone.search.index.helper;

public class StructureGraph {

    /** The kind of a document, named by its mxobjecttype meta. */
    public enum DocumentType {
        ACCESSLIST("ACCESSLIST"), BO("BUSINESSOBJECT"), DERIVEDOBJ("DERIVEDOBJ"), INTERNAL("INTERNAL"),
        REL("RELATIONSHIP"), VISUANSWER("VISUANSWER");

        private final String objectType;

        DocumentType(String objectType) {
            this.objectType = objectType;
        }

        /** The kind for an mxobjecttype value (any case), or null. */
        public static DocumentType getDocumentType(String objectType) {
            for (DocumentType t : values()) {
                if (t.objectType.equalsIgnoreCase(objectType)) {
                    return t;
                }
            }
            return null;
        }
    }
}
