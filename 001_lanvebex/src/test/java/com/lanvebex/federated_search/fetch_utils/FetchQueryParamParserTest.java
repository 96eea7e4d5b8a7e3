/*
 * Parses fetch requests with FetchQueryParamParser and checks the ids, mode and label it reads,
 * the default result count, and which requests are refused.
 */
package com.lanvebex.federated_search.fetch_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.fcs.Mode;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class FetchQueryParamParserTest {

    private static FetchQueryParam parse(String json) throws ParsingException {
        return FetchQueryParamParser.parseJSON(JSONUtils.PARSER_FACTORY.createParser(new StringReader(json)), new FetchQueryParam(), null, null);
    }

    @Test
    void readsIdsAndModeAndReturnsAllIdsByDefault() throws Exception {
        // The unknown object member is passed over without error.
        FetchQueryParam p = parse("{\"physicalid\": [\"A1\", \"A2\"], \"fcs_url_mode\": \"REDIRECT\", \"unknown\": {\"x\": 1}, \"label\": \"l\"}");
        assertEquals(List.of("A1", "A2"), p.getResourceID());
        assertEquals(Mode.REDIRECT, p.getFCSURLMode());
        assertEquals("l", p.getLabel());
        // After check, the number of results defaults to the number of ids given, 2 here.
        p.check(null);
        assertEquals(2, p.getNresults());
    }

    @Test
    void refusesABadModeAndAFetchWithoutIds() throws Exception {
        // Mode names must match case, so direct is refused; resourceid given as a string instead
        // of an array is refused while parsing, and a query without ids parses but fails check.
        assertThrows(ParsingException.class, () -> parse("{\"fcs_url_mode\": \"direct\"}"));
        assertThrows(ParsingException.class, () -> parse("{\"resourceid\": \"A1\"}"));
        assertThrows(InvalidQueryException.class, () -> parse("{\"query\": \"bike\"}").check(null));
    }
}
