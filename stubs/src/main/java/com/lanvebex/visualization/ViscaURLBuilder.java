// Stand-in for the maker's visualisation client: not the real product. Only what the code calls.
package com.lanvebex.visualization;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Builds the keys and URLs of the visualisation content service. */
public final class ViscaURLBuilder {
    static final String UNIT_GET_PATH = "/api/v1/unit";

    private ViscaURLBuilder() {
    }

    /** The parts, each URL-encoded, joined by ':' (source:id:name:format:wms:action). */
    public static String buildDerivedAccessKey(String source, String id, String name, String format, String wms, String action) {
        return String.join(":", enc(source), enc(id), enc(name), enc(format), enc(wms), enc(action));
    }

    /** GET URL of a unit on the service at baseURL, valid for expirationMs from now. */
    public static String buildUnitGetURL(String baseURL, String tenant, String user, String accessKey, long expirationMs) {
        String base = baseURL.endsWith("/") ? baseURL.substring(0, baseURL.length() - 1) : baseURL;
        return base + UNIT_GET_PATH + "?tenant=" + enc(tenant) + "&user=" + enc(user) + "&key=" + enc(accessKey)
                + "&expires=" + (System.currentTimeMillis() + expirationMs);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
