// Stand-in for the PLM search-indexing config: not the real product. How the sample world is
// indexed and where the search engine stand-in listens.
package com.matrixone.search.index.config;

import java.util.List;
import java.util.Map;

import stubs.plm.PlmWorld;
import stubs.plm.Settings;

public class CrawlerConfig {
    private final Connection connection;

    /**
     * One engine server at stubs.engine.host (default localhost) and stubs.engine.port (default
     * 10000; config, indexing and push ports follow it), one slice, plain HTTP.
     */
    CrawlerConfig() {
        int port = Settings.getInt("stubs.engine.port", 10000);
        connection = new Connection(Settings.get("stubs.engine.host", "localhost"), "bg0", "sxi", port, port + 2,
                port + 1, port + 3, 1, false, Settings.getInt("stubs.engine.timeoutMS", 30000));
    }

    /** The suggest service is the same engine. */
    public String getAcihost() {
        return connection.getHost();
    }

    public int getAciport() {
        return connection.getSearchPort();
    }

    /** By vault group, the connections of each slice. */
    public Map<String, List<List<Connection>>> getConnections() {
        return Map.of(connection.getVaultServerGroup(), List.of(List.of(connection)));
    }

    public List<Connection> getDefaultConnections() {
        return List.of(connection);
    }

    /** No 3D data in the sample world: no octrees. */
    public boolean isDoOctree() {
        return false;
    }

    public boolean isIndexRelationships() {
        return !PlmWorld.world().relationships.isEmpty();
    }

    public boolean isUseIndexedSecurity() {
        return true;
    }
}
