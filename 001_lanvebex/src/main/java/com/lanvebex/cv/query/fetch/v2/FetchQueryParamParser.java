/*
 * Streams a JSON fetch request with a Jakarta JsonParser and fills a FetchQueryParam from it. Each
 * key name is offered in order to the search query parser, the fetch-specific keys here, the login
 * parser and, only when a ParserObject is given, the search source parser; the first to return
 * true wins. Unknown keys are logged at debug level. Every public overload ends in one method that
 * starts from a builder-made object, so the configured FCS URL mode stays unless the body sets
 * fcs_url_mode.
 */
package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.login_utils.LoginParamParser;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamParser;
import com.lanvebex.federated_search.search_utils.query.SearchSourceParamParser;
import com.lanvebex.federated_search.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

public final class FetchQueryParamParser extends SearchQueryParamParser {

    private static final String           className           = FetchQueryParamParser.class.getSimpleName();

    /**
     * Literal-initialised static final strings are compile-time constants, which lets them act as
     * the switch case labels below.
     */
    private static final String           resourceid           = "resourceid";
    private static final String           physicalid           = "physicalid";
    private static final String           fcs_url_mode         = "fcs_url_mode";

    /**
     * Returns true if the key was handled, with inherited search keys tried first; resourceid and
     * physicalid are synonyms that both set the resource ID list.
     */
    static protected boolean parseJSONQuery(JsonParser parser, FetchQueryParam fetchQueryParam, final String key) throws ParsingException {
        if (SearchQueryParamParser.parseJSONQuery(parser, fetchQueryParam, key)) {
            return true;
        }
        switch (key) {
            case resourceid:
            case physicalid:
                fetchQueryParam.setResourceID(JSONUtils.parseListString(parser, physicalid));
                return true;
            case fcs_url_mode:
                fetchQueryParam.setFCSURLMode(JSONUtils.parseString(parser, fcs_url_mode));
                return true;
            default:
                return false;
        }
    }

    static protected FetchQueryParamInterface parseJSON(InputStream inputstream, FetchQueryParam fetchQueryParam, Map<String, Set<String>> paramSetAPI,
            JSONUtils.ParserObject parserObject) throws ParsingException {
        try (JsonParser parser = JSONUtils.PARSER_FACTORY.createParser(inputstream)) {
            while (parser.hasNext()) {
                // Values of unknown keys are skipped event by event, so keys nested inside an
                // unknown object are still matched as if they were top-level.
                if (parser.next() != JsonParser.Event.KEY_NAME) {
                    continue;
                }
                final String key = parser.getString();
                if (parseJSONQuery(parser, fetchQueryParam, key)
                        || LoginParamParser.parseLoginParameter(parser, fetchQueryParam, paramSetAPI, key)
                        || (parserObject != null && SearchSourceParamParser.parseSearchSourceParameter(parser, parserObject, key)) ) {
                    continue;
                }
                Log.logger.debug("[{}] Json Parsing, unknown parameter: {}", className, key);
            }
        } catch (JsonParsingException | NumberFormatException e) {
            // Malformed JSON and unparsable numbers surface as ParsingException;
            // try-with-resources closes the parser and its input stream either way.
            throw new ParsingException(e);
        }
        return fetchQueryParam;
    }

    static public FetchQueryParamInterface parseJSON(InputStream inputstream, Map<String, Set<String>> paramSetAPI,
            JSONUtils.ParserObject parserObject) throws ParsingException {
        return parseJSON(inputstream, FetchQueryParamBuilder.build(), paramSetAPI, parserObject);
    }


    static public FetchQueryParamInterface parseJSON(String requestBody, Map<String, Set<String>> paramSetAPI, JSONUtils.ParserObject parserObject)
            throws ParsingException {
        // Encodes the body as UTF-8 bytes; a null requestBody throws NullPointerException here.
        return parseJSON(new ByteArrayInputStream(requestBody.getBytes(StandardCharsets.UTF_8)), paramSetAPI, parserObject);
    }


    static public FetchQueryParamInterface parseJSON(String requestBody) throws ParsingException {
        return parseJSON(new ByteArrayInputStream(requestBody.getBytes(StandardCharsets.UTF_8)));
    }

    static public FetchQueryParamInterface parseJSON(InputStream inputstream) throws ParsingException {
        // With both passed as null, the search source parser is never consulted.
        return parseJSON(inputstream, null, null);
    }
}
