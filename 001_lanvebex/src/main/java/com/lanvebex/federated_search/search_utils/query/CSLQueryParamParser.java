/*
 * Fills a CSLQueryParam from a "searchcsl" JSON object one key at a time. link_types and uris are
 * read here; any other key goes first to the search-key reader and then to the sign-in reader. A
 * JsonException from the parser is rethrown as ParsingException, so callers deal with one
 * exception type.
 */
package com.lanvebex.federated_search.search_utils.query;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.login_utils.LoginParamParser;

import jakarta.json.JsonException;
import jakarta.json.stream.JsonParser;

/**
 * Reads a cross-service-link search: "link_types" and "uris" (arrays of strings), the search keys
 * of {@link SearchQueryParamParser} and the sign-in keys. Any other key raises a ParsingException.
 */
public final class CSLQueryParamParser {

    /**
     * CSLQueryParamWriter uses the same key names, so what it writes reads back here.
     */
    static final String LINK_TYPES = "link_types";
    static final String URIS = "uris";

    private CSLQueryParamParser() {
    }

    public static CSLQueryParam parseJSON(JsonParser parser, CSLQueryParam param) throws ParsingException {
        try {
            SearchQueryParamParser.readStartObject(parser, "searchcsl");
            String key;
            while ((key = JSONUtils.parseNextKey(parser, "searchcsl")) != null) {
                if (LINK_TYPES.equals(key)) {
                    // A repeated key replaces the earlier list instead of adding to it.
                    param.link_types = JSONUtils.parseListString(parser, key);
                } else if (URIS.equals(key)) {
                    param.uris = JSONUtils.parseListString(parser, key);
                } else if (!SearchQueryParamParser.parseJSONQuery(parser, param, key)
                        && !LoginParamParser.parseLoginParameter(parser, param, null, key)) {
                    // Reached only when both readers returned false for the key.
                    throw new ParsingException("Unknown parameter: " + key);
                }
            }
            // Nothing here checks that link_types and uris are non-empty. That rule is applied
            // only when check is called on the result.
            return param;
        } catch (JsonException e) {
            throw new ParsingException(e);
        }
    }
}
