/*
 * Checks that the recent-content parser gives the same parameters whether the request comes as a
 * JSON body or as form parameters, and that bad requests are refused, some while parsing and some
 * only at checkParameter.
 */
package com.lanvebex.federated_search.recent_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.exceptions.ParsingException;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RecentContentParserTest {

    /**
     * Wraps the text in a streaming parser from the shared factory and passes null as the second
     * argument, as every JSON case here does.
     */
    private static RecentContentParam parse(String json) throws ParsingException {
        return RecentContentParser.parseJSON(JSONUtils.PARSER_FACTORY.createParser(new StringReader(json)), null);
    }

    @Test
    void readsJSONAndParametersAlike() throws Exception {
        RecentContentParam json = parse("{\"delta_time_interval\": 3600, \"select_predicate\": [\"ds6w:label\"], \"locale\": \"fr\"}");
        RecentContentParam form = RecentContentParser.parseParameter(Map.of("delta_time_interval", new String[] { "3600" },
                "select_predicate", new String[] { "ds6w:label" }, "locale", new String[] { "fr" }));
        // Both objects must pass the same checks; nresults is given in neither request, so the
        // expected 20 is a default set by the parser or the parameter class.
        for (RecentContentParam p : List.of(json, form)) {
            p.checkParameter();
            assertEquals(3600, p.getDeltaTimeIntervalInSec());
            assertEquals(20, p.getNresults());
            assertEquals(List.of("ds6w:label"), p.getSelectPredicate());
            assertEquals("fr", p.getLocale());
        }
    }

    @Test
    void refusesBadRequests() {
        // A time interval written as text and an unknown key both fail during parsing, while a
        // request that lacks delta_time_interval parses and is refused by checkParameter.
        assertThrows(ParsingException.class, () -> parse("{\"delta_time_interval\": \"1h\"}"));
        assertThrows(ParsingException.class, () -> parse("{\"query\": \"bike\"}"));
        assertThrows(InvalidQueryException.class, () -> parse("{\"nresults\": 5}").checkParameter());
    }
}
