/*
 * Builds, on first use, a table mapping a search server's host and search-API port to an index6
 * address suffix, from a JSON list of search servers fetched from lookupURL over HTTP GET. lookup
 * fills the table under a class-wide lock and then answers from it. Until a fetch succeeds, lookup
 * returns null and the next call fetches again. init handles the HTTP exchange, and parseResponse
 * with parseSS turns the JSON into map entries.
 */
package com.lanvebex.cv.cvsearchclient;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.federated_search.JSONUtils;
import com.matrixone.search.index.config.Connection;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class IndexSixPortLookup {
    private final String lookupURL;
    /**
     * Null until a fetch succeeds; both a thrown IOException and a non-2xx status leave it null.
     */
    private Map<String, String> urlLookup;
    private static final String INDEX6 = "index6";
    private static final String SAPI = "search-api";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String URL = "url";

    public IndexSixPortLookup(String lookupURL) {
        this.lookupURL = lookupURL;
        urlLookup = null;
    }

    public String lookup(Connection conn) throws IOException {
        // The lock is on the class, so all instances run initialization one at a time.
        synchronized (IndexSixPortLookup.class) {
            if (urlLookup == null) {
                try {
                    this.urlLookup = init();
                } catch (IOException e) {
                    Log.startup.error("[{}] Failed to init port lookup : ", IndexSixPortLookup.class.getCanonicalName(), e);
                }
            }
        }

        // The key is host and port joined without a separator, matching the keys parseSS writes;
        // host srv and port 10010 give srv10010.
        String key = conn.getHost() + conn.getSearchPort();
        // lookup table unavailable when initialization failed
        return urlLookup == null ? null : urlLookup.get(key);
    }

    private Map<String, String> init() throws IOException {
        URL url = new URL(lookupURL);
        HttpURLConnection urlConnection = null;
        try {

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // The same checkpoint timeout bounds both connecting and reading.
            urlConnection.setReadTimeout(CVServletConfig.checkpointTimeoutMs());
            urlConnection.setConnectTimeout(CVServletConfig.checkpointTimeoutMs());

            final int responseCode = urlConnection.getResponseCode();
            // Integer division accepts any status from 200 to 299: 204 / 100 is 2, while 404 / 100
            // is 4.
            if (responseCode / 100 != 2) {
                Log.startup.error("[{}] Failed to retrieve index6 port from {} !", IndexSixPortLookup.class.getCanonicalName(), lookupURL);
                return null;
            }

            try (InputStream is = urlConnection.getInputStream(); JsonParser parser = Json.createParser(is)) {
                return parseResponse(parser);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Expects an array of arrays, where each inner array describes one search server. Parsing
     * stops at the first element that is not an array.
     */
    private Map<String, String> parseResponse(JsonParser parser) {
        Map<String, String> urlMap = new HashMap<>();
        // parse a list of SS
        // [[SS], [SS]]
        if (parser.next() == JsonParser.Event.START_ARRAY) {
            while (parser.next() == JsonParser.Event.START_ARRAY) {
                parseSS(parser, urlMap);
            }
        }
        return urlMap;
    }

    /**
     * Host, ports and url are shared by all objects in one inner array, so search-api and index6
     * data may come in separate objects. Later values overwrite earlier ones, and at most one
     * entry is added per inner array.
     */
    private void parseSS(JsonParser parser, Map<String, String> urlMap) {
        // parse a single SS object
        // { SAPI : {}, INDEX6 : {} }
        String host = null;
        String searchPort = null;
        Integer port = null;
        String indexUrl = null;
        while (parser.next() == JsonParser.Event.START_OBJECT) {
            while (parser.next() != JsonParser.Event.END_OBJECT) {
                String keyName = parser.getString();
                switch (keyName) {
                case SAPI:
                    // a SS child, read its SAPI properties
                    parser.next();
                    while (parser.next() != JsonParser.Event.END_OBJECT) {
                        final String sapiChildKey = parser.getString();
                        switch (sapiChildKey) {
                        case HOST:
                            // Moves to the value; the search-api port is kept as text because it
                            // only forms part of the key.
                            parser.next();
                            host = parser.getString();
                            break;
                        case PORT:
                            parser.next();
                            searchPort = parser.getString();
                            break;
                        default:
                            // ignore unknown node
                            JSONUtils.skipNext(parser, null);
                            break;
                        }
                    }
                    break;
                case INDEX6:
                    // a SS child, read its INDEX6 properties
                    parser.next();
                    while (parser.next() != JsonParser.Event.END_OBJECT) {
                        final String index6ChildKey = parser.getString();
                        switch (index6ChildKey) {
                        case PORT:
                            parser.next();
                            // The index6 port must be numeric text; otherwise Integer.parseInt
                            // throws NumberFormatException out of the parse.
                            port = Integer.parseInt(parser.getString());
                            break;
                        case URL:
                            parser.next();
                            indexUrl = parser.getString();
                            break;
                        default:
                            // ignore unknown child
                            JSONUtils.skipNext(parser, null);
                            break;
                        }
                    }
                    break;
                default:
                    // ignore unknown child
                    JSONUtils.skipNext(parser, null);
                    break;
                }
            }
        }

        // Servers missing any of the four values are skipped. For index6 port 9000 and url /idx,
        // the stored value is :9000/idx.
        if (port != null && host != null && searchPort != null && indexUrl != null) {
            // valid index6 URL
            final String indexUrlValue = ":" + port + indexUrl;
            Log.startup.info("[{}] Adding index6 url {} for search server {}:{}", IndexSixPortLookup.class.getCanonicalName(), indexUrlValue, host, searchPort);
            // A later server with the same host and port replaces the earlier entry.
            urlMap.put(host + searchPort, indexUrlValue);
        }

    }

}
