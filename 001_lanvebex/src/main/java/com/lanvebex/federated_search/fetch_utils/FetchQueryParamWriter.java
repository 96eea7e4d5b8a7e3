/*
 * Serializes a fetch request as one JSON object: resourceid first, then fcs_url_mode, then the
 * search keys from SearchQueryParamWriter.
 */
package com.lanvebex.federated_search.fetch_utils;

import com.lanvebex.cv.query.fetch.v2.FetchQueryParamInterface;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamWriter;

import jakarta.json.stream.JsonGenerator;

/** Writes a fetch request back as the JSON object that {@link FetchQueryParamParser} reads. */
public final class FetchQueryParamWriter {

    private FetchQueryParamWriter() {
    }

    public static void writeFetchQueryParam(JsonGenerator g, FetchQueryParamInterface param) {
        g.writeStartObject();
        SearchQueryParamWriter.writeList(g, "resourceid", param.getResourceID());
        // The mode is written only for this program's FetchQueryParam with a mode set. A missing
        // key reads back as null, which leaves the choice to the fetch setting.
        if (param instanceof FetchQueryParam && ((FetchQueryParam) param).getFCSURLMode() != null) {
            g.write("fcs_url_mode", ((FetchQueryParam) param).getFCSURLMode().name());
        }
        SearchQueryParamWriter.writeSearchQueryKeys(g, param);
        g.writeEnd();
    }
}
