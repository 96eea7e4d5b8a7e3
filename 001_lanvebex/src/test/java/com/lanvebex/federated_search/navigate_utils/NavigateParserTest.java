/*
 * Parses navigate requests with NavigateParser and checks the structure it builds: patterns with
 * primitive and complex orders, shared complex order lists, flags, pagination and type filters.
 * parse swaps ' for " and runs checkParameters, so both parsing and checking errors surface as
 * ParsingException. PRIMITIVES defines the two primitives both tests rely on: 1, a from-direction
 * relationship step in return_rel mode with a bo_attrs filter, and 2, a semantic relation step in
 * path mode with role filter 7.
 */
package com.lanvebex.federated_search.navigate_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.Json;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.slf4j.LoggerFactory;

class NavigateParserTest {

    private static ParsedNavigateParam parse(String json) throws ParsingException {
        ParsedNavigateParam pnp = NavigateParser.parseJSON(Json.createParser(new StringReader(json.replace('\'', '"'))),
                LoggerFactory.getLogger(NavigateParserTest.class));
        pnp.checkParameters();
        return pnp;
    }

    private static final String PRIMITIVES = "'primitives': ["
            + "{'id': 1, 'navigate_from_rel': {'mode': 'return_rel', 'filter': {'rel_type': ['R'], 'bo_attrs': [{'a': 'x', 'b': 'y'}]}}},"
            + "{'id': 2, 'navigate_to_sr': {'mode': 'path', 'filter': {'role': ['7']}}}]";

    @Test
    void twoPatternsWithPrimitiveAndRecursiveComplexOrders() throws ParsingException {
        ParsedNavigateParam pnp = parse("{'input_physical_ids': ['A'], 'version': 2, 'flags': ['countsOnly'],"
                + "'patterns': [{'id': 'p1', 'order': [{'id': 2, 'iter': 3}], 'flags': ['returnPaths', 'page:0:1:5000:false']},"
                + "             {'id': 'p2', 'order': [{'orderid': 10, 'iter': -1}]}],"
                + "'orders': [{'orderid': 10, 'order': [{'id': 1}, {'orderid': 11, 'iter': null}]},"
                + "           {'orderid': 11, 'order': [{'id': 2}]}],"
                + "'patternTypeFilters': {'p2': {'typesToReturn': ['Part'], 'filterLinksOn': 'both'}}," + PRIMITIVES + "}");

        assertEquals(List.of("A"), pnp.inputIds);
        assertEquals(-1, pnp.isVersionAheadOfClient);
        assertTrue(pnp.flags.contains("countsOnly"));
        assertEquals(2, pnp.patterns.size());

        ParsedNavigatePattern p1 = pnp.patterns.get(0);
        // Patterns are numbered by their position in the request, from 0.
        assertEquals(0, p1.nr);
        // An order naming a primitive id becomes a primitive order, not complex, keeping its iter
        // of 3.
        ParsedNavigatePrimitiveOrder o1 = assertInstanceOf(ParsedNavigatePrimitiveOrder.class, p1.orders.get(0));
        assertFalse(o1.isComplex);
        assertEquals(3, o1.iter);
        // Mode path on a semantic relation step counts as returning links, as return_rel does for
        // primitive 1.
        ParsedNavigateToSR toSR = assertInstanceOf(ParsedNavigateToSR.class, o1.primitive);
        assertEquals("SemanticRelation", toSR.type);
        assertTrue(toSR.isReturnLink());
        assertEquals(List.of("7"), toSR.filter.role);
        // The pattern's flags object is the very one kept under its pattern id.
        assertSame(p1.flags, pnp.patternFlags.get("p1"));
        assertTrue(p1.flags.returnPaths);
        // page:0:1:5000:false gives a pagination that applies to 0, 1 and false, with start 5000,
        // and toStr writes those four values back into the same flag text.
        assertTrue(p1.flags.pagigation.applies(0, 1, false));
        assertEquals(5000, p1.flags.pagigation.start);
        assertEquals("page:0:1:5000:false", PatternFlags.Pagigation.toStr(0, 1, 5000, false));

        ParsedNavigatePattern p2 = pnp.patterns.get(1);
        assertEquals(1, p2.nr);
        // An order naming orderid 10 with iter -1 becomes a recursive complex order that shares
        // the request's info and the very list parsed for order 10.
        ParsedNavigateComplexOrderRec rec = assertInstanceOf(ParsedNavigateComplexOrderRec.class, p2.orders.get(0));
        assertTrue(rec.isComplex);
        assertEquals(-1, rec.iter);
        assertSame(pnp.info, rec.info);
        assertSame(pnp.complexOrders.get(10), rec.simpleOrders);
        ParsedNavigateRelationship rel = assertInstanceOf(ParsedNavigateRelationship.class,
                ((ParsedNavigatePrimitiveOrder) rec.simpleOrders.get(0)).primitive);
        assertEquals("from", rel.direction);
        assertTrue(rel.isReturnLink());
        // Attribute pairs are read by position: entry 1 of {a: x, b: y} is named b with value y.
        assertEquals("b", rel.filter.bo_attrs.get(0).attrName(1));
        assertEquals("y", rel.filter.bo_attrs.get(0).attrValue(1));
        // The nested orderid 11 with iter null becomes a plain complex order with no iter.
        ParsedNavigateComplexOrder inner = assertInstanceOf(ParsedNavigateComplexOrder.class, rec.simpleOrders.get(1));
        assertNull(inner.iter);
        // The last primitive of order 10 is found through its nested order 11, whose only step is
        // primitive 2.
        assertSame(toSR, rec.getLastPrimitive());
        // With no flags given, p2 returns no paths and has no pagination.
        assertFalse(p2.flags.returnPaths);
        assertNull(p2.flags.pagigation);
        assertEquals("both", pnp.patternTypeFilters.get("p2").linkFilteringMode);
    }

    /**
     * Each case adds one faulty part to otherwise valid input ids and primitives, and the refusal
     * message must name that fault; the | delimiter leaves the commas inside the JSON intact.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "'patterns': [{'id': 'p', 'order': [{'id': 5}]}]                                       | unknown primitive 5",
        "'patterns': [{'id': 'p', 'order': [{'orderid': 9}]}], 'orders': [{'orderid': 9, 'order': [{'orderid': 9}]}] | complex order 9 contains itself",
        "'patterns': [{'id': 'p', 'order': [{'id': 1, 'iter': 0}]}]                            | bad iter 0",
        "'primitives': [{'id': 3, 'navigate_to_sr': {'mode': 'middle'}}]                      | unknown mode 'middle'",
        "'patterns': []                                                                        | no pattern given"})
    void badRequestsAreRefused(String part, String message) {
        ParsingException e = assertThrows(ParsingException.class,
                () -> parse("{'input_physical_ids': ['A'], " + PRIMITIVES + ", " + part + "}"));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
