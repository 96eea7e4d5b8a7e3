// Stand-in for the PLM search-indexing config: not the real product. The indexing configuration
// ("config.xml") of the sample world: the data model and the engine connections.
package com.matrixone.search.index.config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import matrix.db.Context;
import matrix.util.MatrixException;

import stubs.plm.PlmWorld;

public class Config {
    private static volatile Config instance;

    private final DataModelConfig dataModel = new DataModelConfig(PlmWorld.world());
    private final CrawlerConfig crawler = new CrawlerConfig();
    private final String hash;

    private Config() {
        StringBuilder sb = new StringBuilder();
        for (IndexedVault v : dataModel.indexedVaults()) {
            sb.append(v.getName()).append('\n');
            v.getIndexedBOTypes().forEach(t -> sb.append(t.getName()).append(t.indexedFields().stream().map(Field::getAttributes).toList()).append('\n'));
            v.getIndexedRelTypes().forEach(t -> sb.append(t.getName()).append(t.indexedFields().stream().map(Field::getAttributes).toList()).append('\n'));
        }
        crawler.getDefaultConnections().forEach(c -> sb.append(c.getBaseUrl()).append('\n'));
        try {
            hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The configuration, built once from the sample world. */
    public static Config getInstance(Context context) throws MatrixException {
        context.checkOpen();
        if (instance == null) {
            synchronized (Config.class) {
                if (instance == null) {
                    instance = new Config();
                }
            }
        }
        return instance;
    }

    public DataModelConfig getDataModelConfig() {
        return dataModel;
    }

    public CrawlerConfig getCrawlerConfig() {
        return crawler;
    }

    /** MD5 of the indexed vaults, types, fields and connections. */
    public String getConfigXmlHash() {
        return hash;
    }

    public String getAcihost() {
        return crawler.getAcihost();
    }

    public int getAciport() {
        return crawler.getAciport();
    }
}
