package com.lanvebex.federated_search.utils;

import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.ExceptionType;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;

import java.util.Map;

public class CloudviewUtils {

    /**
     * Throws when the engine's answer stats say "timeout" (code CLOUDVIEW_ERROR__TIMEOUT) or
     * "error"; a missing status passes.
     */
    public static void checkCloudviewStatus(Map<String, String> stats) throws CloudviewException {
        if ("timeout".equals(stats.get("status"))) {
            throw new CloudviewException(new String[] {ExceptionType.CLOUDVIEW_ERROR.name(), "TIMEOUT"}, "Cloudview: Timeout");
        } else if ("error".equals(stats.get("status"))) {
            throw new CloudviewException("Cloudview: Error");
        }
    }

    /** The first value of the meta, or null when the hit has no such meta or it has no value. */
    public static String getMeta(Hit hit, String name) {
        return getMeta(hit, name, null);
    }

    public static String getMeta(Hit hit, String name, String defaultValue) {
        Meta meta = hit.getMeta(name);
        return meta == null || meta.getValues().isEmpty() ? defaultValue : meta.getValues().get(0).getStringValue();
    }

    /** All values of the meta as text, or null when the hit has no such meta. */
    public static String[] getMetas(Hit hit, String name) {
        Meta meta = hit.getMeta(name);
        return meta == null ? null : meta.getValues().stream().map(v -> v.getStringValue()).toArray(String[]::new);
    }
}
