/*
 * Reads a suggest-results request from JSON or from request parameters by handing both over to
 * SearchQueryParamParser, which fills in and returns the SuggestResultQueryParam it is given.
 */
package com.lanvebex.federated_search.search_utils.query;

import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

import java.util.Map;
import java.util.Set;

/** Reads a suggest-results request: the search keys of {@link SearchQueryParamParser}. */
public final class SuggestResultQueryParamParser {

    private SuggestResultQueryParamParser() {
    }

    /**
     * The given param is filled in place. The search parser also receives paramSetAPI unchanged
     * and null as its last argument.
     */
    public static SuggestResultQueryParam parseJSON(JsonParser parser, SuggestResultQueryParam param, Map<String, Set<String>> paramSetAPI)
            throws ParsingException {
        return SearchQueryParamParser.parseJSON(parser, param, paramSetAPI, null);
    }

    public static SuggestResultQueryParam parseParameters(SuggestResultQueryParam param, Map<String, String[]> parameters)
            throws ParsingException {
        return SearchQueryParamParser.parseParameters(param, parameters);
    }
}
