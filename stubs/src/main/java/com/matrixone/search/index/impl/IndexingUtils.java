// Stand-in for the PLM search-indexing helpers: not the real product. Field and value escaping as
// the search engine stand-in stores them, the indexed vaults, and HTTP GET.
package com.matrixone.search.index.impl;

import com.exalead.searchapi.xmlv10.client.SearchAPIVersion;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientFactory;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.index.config.DataModelConfig;
import com.matrixone.search.index.config.IndexedVault;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class IndexingUtils {

    private static final long START = System.currentTimeMillis();

    private IndexingUtils() {
    }

    /** Lower case, every character but [a-z0-9] as _CODE_: "ds6w:label" gives "ds6w_58_label". */
    public static String escapeFieldName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(lower.length() + 8);
        for (char c : lower.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append('_').append((int) c).append('_');
            }
        }
        return sb.toString();
    }

    /** A value as one category path segment, as the engine splits paths: backslashes doubled, '/' after a backslash. */
    public static String escapeSlash(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("/", "\\/");
    }

    /** Drops the backslash of each escaped character. */
    public static String unEscapeSlash(String value) {
        return value == null ? null : value.replaceAll("\\\\(.)", "$1");
    }

    public static String[] computeIndexedVaults(Context context, DataModelConfig config) throws MatrixException {
        context.checkOpen();
        return config.indexedVaults().stream().map(IndexedVault::getName).toArray(String[]::new);
    }

    /**
     * The body of a GET on the URL (http:// when it names no protocol). The engine's stats page
     * (".../search-api/stats") is answered by the search engine stand-in, which listens on no port:
     * "uptime" and the number of documents its search service holds.
     */
    public static String httpGet(String url) throws IOException {
        String full = url.contains("://") ? url : "http://" + url;
        if (full.endsWith("/search-api/stats")) {
            try (SearchClient client = SearchClientFactory.createSearchClient(
                    full.replace("/search-api/stats", "/search-api/search"), SearchAPIVersion.V6R2016X)) {
                SearchQuery q = new SearchQuery();
                q.setParameter("q", "#true");
                q.setParameter("hf", "0");
                return "uptime=" + (System.currentTimeMillis() - START) / 1000 + "\nndocs=" + client.getResults(q).getNumberOfMatches();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        try {
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(full))
                    .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) {
                throw new IOException("HTTP " + r.statusCode() + " on " + full);
            }
            return r.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
