// Stand-in for the PLM search-indexing config: not the real product. Where one search engine server
// listens (the search engine stand-in, which clients reach by URL).
package com.matrixone.search.index.config;

public class Connection {
    private final String host, buildGroup, searchTarget;
    private final int searchPort, idxPort, cfgPort, consolidationPort, nbSlices, timeout;
    private final boolean https;

    public Connection(String host, String buildGroup, String searchTarget, int searchPort, int idxPort, int cfgPort,
            int consolidationPort, int nbSlices, boolean https, int timeout) {
        this.host = host;
        this.buildGroup = buildGroup;
        this.searchTarget = searchTarget;
        this.searchPort = searchPort;
        this.idxPort = idxPort;
        this.cfgPort = cfgPort;
        this.consolidationPort = consolidationPort;
        this.nbSlices = nbSlices;
        this.https = https;
        this.timeout = timeout;
    }

    /** host:searchPort, without protocol. */
    public String getBaseUrl() {
        return host + ':' + searchPort;
    }

    /** host:consolidationPort, without protocol. */
    public String getConsolidationUrl() {
        return host + ':' + consolidationPort;
    }

    /** Servers are grouped by their build group, which names the vault group. */
    public String getVaultServerGroup() {
        return buildGroup;
    }

    /** No collaborative-space groups here. */
    public String getCollabSpaceServerGroup() {
        return "";
    }

    public String getHost() {
        return host;
    }

    public String getBuildGroup() {
        return buildGroup;
    }

    public String getSearchTarget() {
        return searchTarget;
    }

    public int getSearchPort() {
        return searchPort;
    }

    public int getIdxPort() {
        return idxPort;
    }

    public int getCfgPort() {
        return cfgPort;
    }

    public int getConsolidationPort() {
        return consolidationPort;
    }

    public int getNBSlices() {
        return nbSlices;
    }

    public boolean isHttps() {
        return https;
    }

    public int getTimeout() {
        return timeout;
    }
}
