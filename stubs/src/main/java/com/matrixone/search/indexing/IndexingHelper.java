// Stand-in for the PLM search indexing: not the real product. Security of pushed documents.
package com.matrixone.search.indexing;

import com.exalead.papi.helper.Document;

public final class IndexingHelper {

    private IndexingHelper() {
    }

    /** Readable by everybody: access list 1, which grants every security token. */
    public static void addEverybodySecurityToDocument(Document document) {
        document.addMeta("mxov", "1");
    }
}
