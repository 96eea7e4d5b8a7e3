/*
 * Reads single JSON values with JSONUtils from a parser placed just after the key k. It checks
 * that wrongly typed values become ParsingExceptions, and that object readers skip whatever their
 * handler leaves unread.
 */
package com.lanvebex.federated_search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JSONUtilsTest {

    /** A parser placed on the value of the only key of {"k": value}. */
    private static JsonParser onValueOf(String value) {
        JsonParser p = JSONUtils.PARSER_FACTORY.createParser(new StringReader("{\"k\":" + value + "}"));
        // The two next() calls consume START_OBJECT and the key name k, so each parse method reads
        // the value event itself.
        p.next();
        p.next();
        return p;
    }

    @Test
    void readsEachTypeOfValue() throws ParsingException {
        assertEquals("x", JSONUtils.parseString(onValueOf("\"x\""), "k"));
        assertTrue(JSONUtils.parseBool(onValueOf("true"), "k"));
        assertEquals(3, JSONUtils.parseInteger(onValueOf("3"), "k"));
        assertEquals(2.5, JSONUtils.parseDouble(onValueOf("2.5"), "k"));
        assertEquals(List.of("a", "b"), JSONUtils.parseListString(onValueOf("[\"a\",\"b\"]"), "k"));
        assertEquals(List.of(List.of("a"), List.of()), JSONUtils.parseListListString(onValueOf("[[\"a\"],[]]"), "k"));
        assertEquals(List.of(4, 5), JSONUtils.parseListInteger(onValueOf("[4,5]"), "k"));
        assertEquals(List.of(Thread.State.NEW), JSONUtils.parseListEnum(Thread.State.class, onValueOf("[\"NEW\"]"), "k"));
    }

    @Test
    void illTypedValuesAreParsingErrorsNamingTheValue() {
        // The message starts with the name passed in, here max_output_paths, and the status is
        // 400.
        ParsingException e = assertThrows(ParsingException.class, () -> JSONUtils.parseString(onValueOf("5000"), "max_output_paths"));
        assertTrue(e.getMessage().startsWith("max_output_paths"), e.getMessage());
        assertEquals(400, e.getHttpStatusCode());
        assertThrows(ParsingException.class, () -> JSONUtils.parseBool(onValueOf("\"true\""), "k"));
        assertThrows(ParsingException.class, () -> JSONUtils.parseInteger(onValueOf("2.5"), "k"));
        // 3000000000 is above the int range, so it is refused rather than cut down.
        assertThrows(ParsingException.class, () -> JSONUtils.parseInteger(onValueOf("3000000000"), "k"));
        assertThrows(ParsingException.class, () -> JSONUtils.parseListString(onValueOf("[\"a\",1]"), "k"));
        // Enum names must match case: new does not give Thread.State.NEW.
        assertThrows(ParsingException.class, () -> JSONUtils.parseListEnum(Thread.State.class, onValueOf("[\"new\"]"), "k"));
        assertThrows(ParsingException.class, () -> JSONUtils.parseObject(onValueOf("[]"), "k", (p, n) -> { }));
    }

    @Test
    void objectsPassOverValuesTheirParserLeavesUnread() throws ParsingException {
        List<String> read = new ArrayList<>();
        // The handler is called on each key name with the parser still on that key; it reads only
        // the value of key a and leaves the others for parseObject to pass over.
        JSONUtils.ParserObject onlyA = (p, name) -> {
            if ("a".equals(p.getString())) {
                read.add(name + ":" + JSONUtils.parseString(p, name + "_a"));
            }
        };
        // The nested a inside x is skipped along with its object, so only the top-level a gives
        // k:1, and the array under y is skipped whole.
        JsonParser p = onValueOf("{\"x\":{\"a\":\"no\"},\"a\":\"1\",\"y\":[1,[2]]}");
        JSONUtils.parseObject(p, "k", onlyA);
        assertEquals(List.of("k:1"), read);
        // parseObject stops right after its own END_OBJECT, leaving the wrapper's end as the next
        // event.
        assertEquals(JsonParser.Event.END_OBJECT, p.next());

        read.clear();
        // For an array, each element goes to the element handler, here parseObject again; keys
        // other than a, such as b, are passed over.
        JSONUtils.parseObjectOrArray(onValueOf("[{\"a\":\"1\"},{\"b\":0,\"a\":\"2\"}]"), onlyA,
                (q, name) -> JSONUtils.parseObject(q, name, onlyA, JsonParser.Event.START_OBJECT), "k");
        assertEquals(List.of("k:1", "k:2"), read);
    }

    @Test
    void nextKeySkipsUnreadValuesAndEndsWithTheObject() throws ParsingException {
        JsonParser p = JSONUtils.PARSER_FACTORY.createParser(new StringReader("{\"a\":{\"b\":[1]},\"c\":2}"));
        p.next();
        // The value of a, a nested object holding an array, is skipped before the next key is
        // returned, and null marks the end of the object.
        assertEquals("a", JSONUtils.parseNextKey(p, "top"));
        assertEquals("c", JSONUtils.parseNextKey(p, "top"));
        assertNull(JSONUtils.parseNextKey(p, "top"));
    }
}
