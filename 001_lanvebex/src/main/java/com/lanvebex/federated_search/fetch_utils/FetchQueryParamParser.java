/*
 * Fills the caller's FetchQueryParam from the JSON object of a fetch request and returns that same
 * object. Each key is offered in turn to the search-query parser, the sign-in parser and, when one
 * is given, the source parser. Only keys that none of them take reach the fetch switch. A
 * JsonException is wrapped in a ParsingException, so a syntax error reports PARSING_ERROR with
 * HTTP 400.
 */
package com.lanvebex.federated_search.fetch_utils;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.login_utils.LoginParamParser;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamParser;
import com.lanvebex.federated_search.search_utils.query.SearchSourceParamParser;
import com.lanvebex.federated_search.utils.Log;

import jakarta.json.JsonException;
import jakarta.json.stream.JsonParser;

import java.util.Map;
import java.util.Set;

/**
 * Reads a fetch request: the search keys of {@link SearchQueryParamParser}, "resourceid" (or its
 * alias "physicalid", an array of ids), "fcs_url_mode", the sign-in keys and, when a source parser
 * is given, the source block. Unknown keys are logged and passed over.
 */
public final class FetchQueryParamParser {

    private static final String RESOURCEID = "resourceid";
    private static final String PHYSICALID = "physicalid";
    private static final String FCS_URL_MODE = "fcs_url_mode";

    private FetchQueryParamParser() {
    }

    public static FetchQueryParam parseJSON(JsonParser parser, FetchQueryParam param, Map<String, Set<String>> paramSetAPI,
            JSONUtils.ParserObject sourceParser) throws ParsingException {
        try {
            SearchQueryParamParser.readStartObject(parser, "fetch");
            String key;
            while ((key = JSONUtils.parseNextKey(parser, "fetch")) != null) {
                // The order sets precedence. A key the search-query parser accepts never reaches
                // the sign-in or source parsers or the switch below.
                if (SearchQueryParamParser.parseJSONQuery(parser, param, key)
                        || LoginParamParser.parseLoginParameter(parser, param, paramSetAPI, key)
                        || (sourceParser != null && SearchSourceParamParser.parseSearchSourceParameter(parser, sourceParser, key))) {
                    continue;
                }
                switch (key) {
                case RESOURCEID:
                case PHYSICALID:
                    // Both names are read the same way into the same field. With both in one body,
                    // the later key is set last.
                    param.setResourceID(JSONUtils.parseListString(parser, key));
                    break;
                case FCS_URL_MODE:
                    // A name that is not a Mode constant throws ParsingException from the setter.
                    // That is outside the JsonException catch, so it reaches the caller unchanged.
                    param.setFCSURLMode(JSONUtils.parseString(parser, key));
                    break;
                default:
                    Log.logger.debug("[FetchQueryParamParser] Json Parsing, unknown parameter: {}", key);
                    JSONUtils.skipNext(parser, key);
                }
            }
            // The object returned is the one passed in, not a copy.
            return param;
        } catch (JsonException e) {
            throw new ParsingException(e);
        }
    }
}
