// Stand-in for the PLM search client factory: not the real product. Push API clients of the search
// engine stand-in.
package com.matrixone.search.connection;

import com.exalead.papi.helper.PushAPI;

public class CVClientsCreator {

    public static CVClientsCreator newInstance() {
        return new CVClientsCreator();
    }

    /** A client pushing to the connector of the consolidation server at host:port (https and timeout have no effect here). */
    public PushAPI makePAPIClient(String host, int port, String connector, boolean https, int timeoutMs) {
        return new PushAPI(host, port, connector);
    }
}
