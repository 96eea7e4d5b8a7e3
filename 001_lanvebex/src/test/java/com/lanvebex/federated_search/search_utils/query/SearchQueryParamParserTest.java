/*
 * Tests SearchQueryParamParser on JSON bodies and form parameters, the validation done by
 * SearchQueryParam.check, and a write-read-write round trip through SearchQueryParamWriter. The
 * JSON parser fills a fresh SearchQueryParam and puts login keys such as SecurityContext into a
 * separate map. It hands the 3dspace block to a callback; tests that don't need them pass null for
 * the map and the callback.
 */
package com.lanvebex.federated_search.search_utils.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SearchQueryParamParserTest {

    /**
     * REQUEST touches most keys at once: ordering, projection, units, an excluded refine tagger,
     * two flags, a login key, and a 3dspace block holding a nested object.
     */
    private static final String REQUEST = "{\"query\": \"bike\", \"nresults\": 5, \"order_field\": [\"ds6w:label\"], \"order_by\": [\"desc\"],"
            + " \"select_predicate\": [\"ds6w:label\", \"ds6w:type\"], \"select_unit\": {\"ds6w:length\": \"mm\"},"
            + " \"refine\": {\"ds6w:type\": [{\"field\": [\"implicit\"], \"type\": \"string\", \"object\": [\"VPMReference\"], \"excluded\": true}]},"
            + " \"enable_mono_sixw\": false, \"with_synthesis\": false, \"SecurityContext\": \"ctx\","
            + " \"3dspace\": {\"timeouts\": {\"max_total_time\": 10}}}";

    private static JsonParser parser(String json) {
        return JSONUtils.PARSER_FACTORY.createParser(new StringReader(json));
    }

    private static SearchQueryParam parse(String json) throws ParsingException {
        // Passes null for both the login map and the source callback.
        return SearchQueryParamParser.parseJSON(parser(json), new SearchQueryParam(), null, null);
    }

    @Test
    void readsARequestFromJSON() throws ParsingException {
        Map<String, Set<String>> login = new HashMap<>();
        List<String> source = new ArrayList<>();
        // The callback is handed the parser inside the 3dspace block and reads keys with
        // parseNextKey until it returns null; the test expects only timeouts, so the nested
        // object's key max_total_time is not reported.
        SearchQueryParam p = SearchQueryParamParser.parseJSON(parser(REQUEST), new SearchQueryParam(), login, (jp, name) -> {
            // the source block: its keys up to its end
            for (String k; (k = JSONUtils.parseNextKey(jp, name)) != null;) {
                source.add(k);
            }
        });
        assertEquals("bike", p.getQuery());
        assertEquals(5, p.getNresults());
        // start is absent from the request and reads as 0.
        assertEquals(0, p.getStart());
        assertEquals("ds6w:label", p.getOrderField());
        assertEquals(List.of(Order.desc), p.getMultiOrderBy());
        // order_field is ds6w:label here, so the query is not sorted by relevance.
        assertFalse(p.isSortedByRelevance());
        assertEquals(List.of("ds6w:label", "ds6w:type"), p.getSelectPredicate());
        assertEquals(Map.of("ds6w:length", "mm"), p.getSelectUnit());
        RefineTagger tagger = p.getRefine().get("ds6w:type").get(0);
        assertEquals(List.of("implicit"), tagger.getField());
        assertEquals(List.of("VPMReference"), tagger.getObject());
        assertTrue(tagger.isExcluded());
        // enable_mono_sixw is kept as a Boolean object, so an absent key reads as null, as the
        // form test shows.
        assertEquals(Boolean.FALSE, p.isMono6W());
        assertFalse(p.getWithSynthesis());
        // with_synthesis false turns off getWithSynthesis while getWithSynthesisAttribute stays
        // true; they are separate settings.
        assertTrue(p.getWithSynthesisAttribute());
        // SecurityContext does not go into the parameters but into the login map, as a set of
        // values.
        assertEquals(Set.of("ctx"), login.get("SecurityContext"));
        assertEquals(List.of("timeouts"), source);
    }

    @Test
    void readsARequestFromParameters() throws ParsingException {
        Map<String, String[]> form = new HashMap<>();
        form.put("query", new String[] { "bike" });
        form.put("start", new String[] { "10" });
        // The value relevance in order_field is what makes isSortedByRelevance true.
        form.put("order_field", new String[] { "relevance" });
        form.put("select_predicate", new String[] { "ds6w:label", "ds6w:type" });
        form.put("with_nls", new String[] { "true" });
        // In form parameters, select_unit arrives as a JSON string that the parser turns into a
        // map.
        form.put("select_unit", new String[] { "{\"ds6w:length\": \"mm\"}" });
        SearchQueryParam p = SearchQueryParamParser.parseParameters(new SearchQueryParam(), form);
        assertEquals("bike", p.getQuery());
        assertEquals(10, p.getStart());
        assertTrue(p.isSortedByRelevance());
        assertEquals(List.of("ds6w:label", "ds6w:type"), p.getSelectPredicate());
        assertTrue(p.getWithNLS());
        assertEquals("mm", p.getSelectUnit().get("ds6w:length"));
        assertNull(p.isMono6W());
    }

    @Test
    void refusesUnknownKeysAndIllTypedValues() {
        // JSON refusals: an unknown key, a number given as text, an order_by value outside Order,
        // a refine tagger with only a type, an empty 3dspace block with no callback, and a
        // top-level array.
        assertThrows(ParsingException.class, () -> parse("{\"query\": \"bike\", \"color\": \"red\"}"));
        assertThrows(ParsingException.class, () -> parse("{\"nresults\": \"ten\"}"));
        assertThrows(ParsingException.class, () -> parse("{\"order_by\": [\"up\"]}"));
        assertThrows(ParsingException.class, () -> parse("{\"refine\": {\"ds6w:type\": [{\"type\": \"string\"}]}}"));
        assertThrows(ParsingException.class, () -> parse("{\"3dspace\": {}}"));
        assertThrows(ParsingException.class, () -> parse("[]"));
        // Form refusals mirror the JSON ones: a boolean other than true or false, a number given
        // as text, and an unknown key.
        assertThrows(ParsingException.class,
                () -> SearchQueryParamParser.parseParameters(new SearchQueryParam(), Map.of("with_nls", new String[] { "yes" })));
        assertThrows(ParsingException.class,
                () -> SearchQueryParamParser.parseParameters(new SearchQueryParam(), Map.of("nresults", new String[] { "ten" })));
        assertThrows(ParsingException.class,
                () -> SearchQueryParamParser.parseParameters(new SearchQueryParam(), Map.of("color", new String[] { "red" })));
    }

    @Test
    void checkRequiresAQueryAndNonNegativeCounts() throws Exception {
        // A request with no query fails check with an InvalidQueryException that carries HTTP
        // status 400.
        InvalidQueryException e = assertThrows(InvalidQueryException.class, () -> parse("{\"nresults\": 5}").check(null));
        assertEquals(400, e.getHttpStatusCode());
        // A negative nresults is refused by check(null) but passes check(false); check(true)
        // accepts a request that gives only a query.
        assertThrows(InvalidQueryException.class, () -> parse("{\"query\": \"bike\", \"nresults\": -1}").check(null));
        parse("{\"query\": \"bike\", \"nresults\": -1}").check(false);
        parse("{\"query\": \"bike\"}").check(true);
    }

    @Test
    void writtenRequestReadsBackTheSame() throws ParsingException {
        // Strips the login key and the 3dspace block, because the helper passes null for both; the
        // greedy pattern replaces everything from 3dspace up to the final two braces with one
        // brace, so the text ending in 10}}} becomes a JSON object closed by a single brace.
        SearchQueryParam p = parse(REQUEST.replace(", \"SecurityContext\": \"ctx\"", "").replaceAll(", \"3dspace\".*\\}\\}", "}"));
        StringWriter out = new StringWriter();
        try (JsonGenerator g = JSONUtils.GENERATOR_FACTORY.createGenerator(out)) {
            // The writer also writes the login map, so reading its output back fills the login map
            // with tenant.
            SearchQueryParamWriter.writeSearchQueryParam(g, p, Map.of("tenant", Set.of("OnPremise")));
        }
        Map<String, Set<String>> login = new HashMap<>();
        SearchQueryParam back = SearchQueryParamParser.parseJSON(parser(out.toString()), new SearchQueryParam(), login, null);
        StringWriter again = new StringWriter();
        try (JsonGenerator g = JSONUtils.GENERATOR_FACTORY.createGenerator(again)) {
            SearchQueryParamWriter.writeSearchQueryParam(g, back, login);
        }
        // Writing the reread parameters must give exactly the same text, so parser and writer
        // agree on every written field; refine keys are compared separately.
        assertEquals(out.toString(), again.toString());
        assertEquals(p.getRefine().keySet(), back.getRefine().keySet());
        assertEquals(Set.of("OnPremise"), login.get("tenant"));
    }
}
