/*
 * Exposes JSONUtils' key reader to the federated search parsers under this class, passing each
 * call on unchanged.
 */
package com.lanvebex.federated_search;

import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

public final class ParserUtils {

    private ParserUtils() {
    }

    /** See {@link JSONUtils#parseNextKey(JsonParser, String)}. */
    public static String parseNextKey(JsonParser parser, String name) throws ParsingException {
        return JSONUtils.parseNextKey(parser, name);
    }
}
