// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.cloudview.mami.client;

import stubs.engine.Engine;

/** Management of the engine: its deployment and its indexing and search managers. */
public class MAMIClient {
    private final String host;
    private final Engine engine;

    MAMIClient(String host, Engine engine) {
        this.host = host;
        this.engine = engine;
    }

    public CVConfigHelper getCVConfigHelper() {
        return new CVConfigHelper(host, engine);
    }

    public MAMIManagers getMAMIManagers() {
        return new MAMIManagers(engine);
    }
}
