// Stand-in for the cloud file store: not the real product. File URLs on the base URL of the setting
// stubs.files.url.
package com.matrixone.fcs.dos;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.plm.FileUrls;

public final class DOS {

    public static class DOSURLGenerationFailure extends Exception {
        public DOSURLGenerationFailure(String message) {
            super(message);
        }
    }

    private DOS() {
    }

    /** For each bucket, file id to BASE/dos/TENANT/BUCKET/ID?expires=MS; a blank tenant fails. */
    public static Map<String, Map<String, String>> generateDOSURLs(String tenant, long validityMs,
            Map<String, List<String>> fileIdsByBucket) throws DOSURLGenerationFailure {
        if (tenant == null || tenant.isBlank()) {
            throw new DOSURLGenerationFailure("No tenant");
        }
        long expires = System.currentTimeMillis() + validityMs;
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        fileIdsByBucket.forEach((bucket, ids) -> {
            Map<String, String> urls = new LinkedHashMap<>();
            ids.forEach(id -> urls.put(id, FileUrls.url("dos", tenant, bucket, id) + "?expires=" + expires));
            out.put(bucket, urls);
        });
        return out;
    }
}
