package com.lanvebex.federated_search.search_utils.query;

import jakarta.json.stream.JsonGenerator;

/** Writes a cross-service-link search back as the JSON object that {@link CSLQueryParamParser} reads. */
public final class CSLQueryParamWriter {

    private CSLQueryParamWriter() {
    }

    public static void writeCSLQueryParam(JsonGenerator g, CSLQueryParamInterface param) {
        g.writeStartObject();
        SearchQueryParamWriter.writeList(g, CSLQueryParamParser.LINK_TYPES, param.getLinkTypes());
        SearchQueryParamWriter.writeList(g, CSLQueryParamParser.URIS, param.getURIs());
        SearchQueryParamWriter.writeSearchQueryKeys(g, param);
        g.writeEnd();
    }
}
