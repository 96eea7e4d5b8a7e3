package com.lanvebex.federated_search.search_utils.query;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

/**
 * The block of a request that only this search source reads, keyed by the source name:
 * {@code "3dspace": {"option": {...}, "timeouts": {...}, "plmparam": {...}, "search_in_context": {...}}}.
 */
public final class SearchSourceParamParser {

    /** The name of this search source (the default of the servlet's "source_name" setting). */
    public static final String SOURCE_NAME = "3dspace";

    private SearchSourceParamParser() {
    }

    /**
     * When key is the source name, hands the inside of its object to sourceParser, which reads up
     * to the object's end.
     *
     * @return false, reading nothing, for any other key
     */
    public static boolean parseSearchSourceParameter(JsonParser parser, JSONUtils.ParserObject sourceParser, String key)
            throws ParsingException {
        if (!SOURCE_NAME.equals(key)) {
            return false;
        }
        JsonParser.Event event = parser.next();
        if (event != JsonParser.Event.START_OBJECT) {
            throw new ParsingException(key + ": an object expected, found " + event);
        }
        sourceParser.parse(parser, key);
        return true;
    }
}
