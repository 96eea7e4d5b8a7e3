// Stand-in for the PLM search indexing: not the real product. The search services and the part of
// the index each one may use.
package com.matrixone.search.index.docbuilder;

public final class AvailableService {

    public enum Service { EXPAND, EXPAND_3D, FTS, INTERNAL_DATE }

    private AvailableService() {
    }

    /**
     * The restriction of a service as a query. Every document of the sample world is indexed for
     * every service, so each restriction is #true.
     */
    public static String getUQLQueryForService(Service service) {
        return "#true";
    }
}
