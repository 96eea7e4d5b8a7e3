package com.lanvebex.federated_search;

import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.Json;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;
import jakarta.json.stream.JsonParserFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.johnzon.core.JsonParserFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared JSON factories and the streaming parse helpers of the query parsers. Each helper
 * reads the value that follows the current key and throws a ParsingException naming the value
 * (the name argument) when it has another JSON type.
 */
public final class JSONUtils {

    public static final Logger logger = LoggerFactory.getLogger(JSONUtils.class);

    public static final JsonGeneratorFactory GENERATOR_FACTORY = Json.createGeneratorFactory(null);

    /** Replaced by {@link #initParserFactory(int, int)} at start-up. */
    public static volatile JsonParserFactory PARSER_FACTORY = Json.createParserFactory(null);

    /** Reads the keys of an object; called with the parser on the key, which it reads with getString(). */
    public interface ParserObject {
        void parse(JsonParser parser, String name) throws ParsingException;
    }

    /** Reads one object of an array; called with the parser just past the object's start. */
    public interface ParserArrayObject {
        void parseArray(JsonParser parser, String name) throws ParsingException;
    }

    private JSONUtils() {
    }

    /**
     * Makes the shared parser factory with the Johnzon limits: the longest string value and the
     * size of the read buffer, in characters. A negative value keeps Johnzon's default.
     */
    public static JsonParserFactory initParserFactory(int maxStringLength, int defaultCharBuffer) {
        Map<String, Object> config = new HashMap<>();
        if (maxStringLength >= 0) {
            config.put(JsonParserFactoryImpl.MAX_STRING_LENGTH, maxStringLength);
        }
        if (defaultCharBuffer >= 0) {
            config.put(JsonParserFactoryImpl.BUFFER_LENGTH, defaultCharBuffer);
        }
        logger.debug("JSON parser factory settings {}", config);
        PARSER_FACTORY = Json.createParserFactory(config);
        return PARSER_FACTORY;
    }

    private static ParsingException wrongType(String name, String expected, Event found) {
        return new ParsingException(name + ": " + expected + " expected, found " + found);
    }

    private static Event next(JsonParser parser, String name) throws ParsingException {
        if (!parser.hasNext()) {
            throw new ParsingException(name + ": unexpected end of JSON");
        }
        return parser.next();
    }

    /** Passes over the rest of a value whose first event has been read. */
    private static void skip(JsonParser parser, Event first) {
        int depth = first == Event.START_OBJECT || first == Event.START_ARRAY ? 1 : 0;
        while (depth > 0) {
            Event e = parser.next();
            if (e == Event.START_OBJECT || e == Event.START_ARRAY) {
                depth++;
            } else if (e == Event.END_OBJECT || e == Event.END_ARRAY) {
                depth--;
            }
        }
    }

    /** Passes over the next value, whatever its type. */
    public static void skipNext(JsonParser parser, String name) {
        skip(parser, parser.next());
    }

    /**
     * The next key of the current object, or null at its end. Values of keys the caller did not
     * read are passed over.
     */
    public static String parseNextKey(JsonParser parser, String name) throws ParsingException {
        while (parser.hasNext()) {
            Event e = parser.next();
            switch (e) {
            case KEY_NAME:
                return parser.getString();
            case END_OBJECT:
                return null;
            case END_ARRAY:
                throw wrongType(name, "a key", e);
            default:
                skip(parser, e);
            }
        }
        return null;
    }

    public static String parseString(JsonParser parser, String name) throws ParsingException {
        Event e = next(parser, name);
        if (e != Event.VALUE_STRING) {
            throw wrongType(name, "a string", e);
        }
        return parser.getString();
    }

    public static boolean parseBool(JsonParser parser, String name) throws ParsingException {
        Event e = next(parser, name);
        if (e == Event.VALUE_TRUE || e == Event.VALUE_FALSE) {
            return e == Event.VALUE_TRUE;
        }
        throw wrongType(name, "a boolean", e);
    }

    /** A whole number in the int range. */
    public static int parseInteger(JsonParser parser, String name) throws ParsingException {
        return toInteger(parser, name, next(parser, name));
    }

    private static int toInteger(JsonParser parser, String name, Event e) throws ParsingException {
        if (e != Event.VALUE_NUMBER || !parser.isIntegralNumber()) {
            throw wrongType(name, "an integer", e);
        }
        try {
            return parser.getBigDecimal().intValueExact();
        } catch (ArithmeticException ex) {
            throw new ParsingException(name + ": " + parser.getString() + " is out of the integer range");
        }
    }

    public static double parseDouble(JsonParser parser, String name) throws ParsingException {
        Event e = next(parser, name);
        if (e != Event.VALUE_NUMBER) {
            throw wrongType(name, "a number", e);
        }
        return parser.getBigDecimal().doubleValue();
    }

    public static List<String> parseListString(JsonParser parser, String name) throws ParsingException {
        return parseListString(parser, next(parser, name), name);
    }

    /** An array of strings whose start event has already been read as first. */
    public static List<String> parseListString(JsonParser parser, Event first, String name) throws ParsingException {
        if (first != Event.START_ARRAY) {
            throw wrongType(name, "an array of strings", first);
        }
        List<String> ret = new ArrayList<>();
        for (Event e = next(parser, name); e != Event.END_ARRAY; e = next(parser, name)) {
            if (e != Event.VALUE_STRING) {
                throw wrongType(name, "a string", e);
            }
            ret.add(parser.getString());
        }
        return ret;
    }

    public static List<List<String>> parseListListString(JsonParser parser, String name) throws ParsingException {
        Event e = next(parser, name);
        if (e != Event.START_ARRAY) {
            throw wrongType(name, "an array of arrays", e);
        }
        List<List<String>> ret = new ArrayList<>();
        for (e = next(parser, name); e != Event.END_ARRAY; e = next(parser, name)) {
            ret.add(parseListString(parser, e, name));
        }
        return ret;
    }

    public static List<Integer> parseListInteger(JsonParser parser, String name) throws ParsingException {
        Event e = next(parser, name);
        if (e != Event.START_ARRAY) {
            throw wrongType(name, "an array of integers", e);
        }
        List<Integer> ret = new ArrayList<>();
        for (e = next(parser, name); e != Event.END_ARRAY; e = next(parser, name)) {
            ret.add(toInteger(parser, name, e));
        }
        return ret;
    }

    /** An array of constant names of the enum, as written in it. */
    public static <E extends Enum<E>> List<E> parseListEnum(Class<E> type, JsonParser parser, String name) throws ParsingException {
        List<E> ret = new ArrayList<>();
        for (String s : parseListString(parser, name)) {
            try {
                ret.add(Enum.valueOf(type, s));
            } catch (IllegalArgumentException ex) {
                throw new ParsingException(name + ": unknown value " + s);
            }
        }
        return ret;
    }

    public static void parseObject(JsonParser parser, String name, ParserObject object) throws ParsingException {
        parseObject(parser, name, object, next(parser, name));
    }

    /**
     * An object whose start event has already been read as first: each key is handed to object,
     * and a value it leaves unread is passed over.
     */
    public static void parseObject(JsonParser parser, String name, ParserObject object, Event first) throws ParsingException {
        if (first != Event.START_OBJECT) {
            throw wrongType(name, "an object", first);
        }
        for (Event e = next(parser, name); e != Event.END_OBJECT; e = next(parser, name)) {
            if (e == Event.KEY_NAME) {
                object.parse(parser, name);
            } else {
                skip(parser, e);
            }
        }
    }

    /** An array of objects, each handed to object. */
    public static void parseArrayObject(JsonParser parser, String name, ParserArrayObject object) throws ParsingException {
        parseArrayObject(parser, name, object, next(parser, name));
    }

    private static void parseArrayObject(JsonParser parser, String name, ParserArrayObject object, Event first) throws ParsingException {
        if (first != Event.START_ARRAY) {
            throw wrongType(name, "an array of objects", first);
        }
        for (Event e = next(parser, name); e != Event.END_ARRAY; e = next(parser, name)) {
            if (e != Event.START_OBJECT) {
                throw wrongType(name, "an object", e);
            }
            object.parseArray(parser, name);
        }
    }

    /** One object, read by object, or an array of objects, each read by array. */
    public static void parseObjectOrArray(JsonParser parser, ParserObject object, ParserArrayObject array, String name) throws ParsingException {
        Event e = next(parser, name);
        if (e == Event.START_ARRAY) {
            parseArrayObject(parser, name, array, e);
        } else {
            parseObject(parser, name, object, e);
        }
    }
}
