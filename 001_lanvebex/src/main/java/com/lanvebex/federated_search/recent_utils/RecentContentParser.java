/*
 * Builds a RecentContentParam from a JSON object one key at a time, and absent keys keep their
 * defaults. The parameter form is first turned into JSON text and fed to the same reader.
 */
package com.lanvebex.federated_search.recent_utils;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.login_utils.LoginParamParser;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamParser;

import jakarta.json.JsonException;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.util.Map;
import java.util.Set;

/**
 * Reads a recent-content request: "delta_time_interval" (seconds) and "nresults" (integers),
 * "select_predicate" and "select_type" (arrays of strings), "locale" (string),
 * "with_indexing_date" (boolean) and the sign-in keys. Any other key, or a value of another type,
 * raises a ParsingException. As parameters, a list is the repeated parameter.
 */
public final class RecentContentParser {

    private RecentContentParser() {
    }

    public static RecentContentParam parseJSON(JsonParser parser, Map<String, Set<String>> paramSetAPI) throws ParsingException {
        RecentContentParam param = new RecentContentParam();
        try {
            SearchQueryParamParser.readStartObject(parser, "recentcontent");
            String key;
            // Reads keys until parseNextKey returns null, which ends the object; a key given twice
            // keeps its last value because each case overwrites the field.
            while ((key = JSONUtils.parseNextKey(parser, "recentcontent")) != null) {
                switch (key) {
                case "delta_time_interval":
                    // The integer widens to the long field, and a value at or below 0 passes here;
                    // RecentContentParam.checkParameter is what rejects it.
                    param.delta_time_interval = JSONUtils.parseInteger(parser, key);
                    break;
                case "nresults":
                    param.nresults = JSONUtils.parseInteger(parser, key);
                    break;
                case "select_predicate":
                    // The parsed list replaces the default empty list rather than adding to it.
                    param.select_predicate = JSONUtils.parseListString(parser, key);
                    break;
                case "select_type":
                    param.select_type = JSONUtils.parseListString(parser, key);
                    break;
                case "locale":
                    param.locale = JSONUtils.parseString(parser, key);
                    break;
                case "with_indexing_date":
                    param.with_indexing_date = JSONUtils.parseBool(parser, key);
                    break;
                default:
                    // A key that is not a recent-content key goes to the sign-in reader, and
                    // unless that reader returns true the request fails.
                    if (!LoginParamParser.parseLoginParameter(parser, null, paramSetAPI, key)) {
                        throw new ParsingException("Unknown parameter: " + key);
                    }
                }
            }
            return param;
        } catch (JsonException e) {
            // Malformed JSON is rethrown as a ParsingException, so both entry points raise one
            // exception type.
            throw new ParsingException(e);
        }
    }

    public static RecentContentParam parseParameter(Map<String, String[]> parameters) throws ParsingException {
        String json = SearchQueryParamParser.parametersToJSON(parameters);
        // try-with-resources closes the parser even when parsing throws.
        try (JsonParser parser = JSONUtils.PARSER_FACTORY.createParser(new StringReader(json))) {
            // The parameter form passes null as the API parameter set.
            return parseJSON(parser, null);
        }
    }
}
