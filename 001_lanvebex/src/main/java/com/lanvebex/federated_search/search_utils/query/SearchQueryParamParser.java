package com.lanvebex.federated_search.search_utils.query;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.login_utils.LoginParamParser;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a search request, from a JSON object or from form/GET parameters. Keys and value types:
 * <ul>
 * <li>"query", "label", "locale": strings; "nresults", "start": integers;</li>
 * <li>"order_field" (predicates, or the single value "relevance") and "order_by" ("asc" or "desc"),
 * arrays paired by position;</li>
 * <li>"select_predicate", "select_snippets", "select_synthesis", "select_exclude_synthesis",
 * "select_file", "select_csl", "select_uom", "resourceid_in", "resourceid_notin": arrays of strings;</li>
 * <li>"select_unit": object of predicate to unit;</li>
 * <li>"refine": object of predicate to an array of {"field": [..], "type": "..", "object": [..],
 * "excluded": false} (excluded is optional);</li>
 * <li>"with_nls", "with_synthesis", "with_synthesis_attribute", "with_synthesis_hierarchical",
 * "with_synthesis_refine", "with_exclude_synthesis_only", "with_non_searchable_search",
 * "with_indexing_date", "enable_mono_sixw", "unescape_slashes_in_attribute_values": booleans;</li>
 * <li>the sign-in keys of {@link LoginParamParser} and, when a source parser is given, the source
 * block of {@link SearchSourceParamParser}.</li>
 * </ul>
 * Any other key, or a value of another type, raises a ParsingException. As parameters, a list is
 * the repeated parameter, a flag is "true" or "false", and select_unit and refine hold their JSON
 * text.
 */
public class SearchQueryParamParser {

    static final String QUERY = "query";
    static final String LABEL = "label";
    static final String NRESULTS = "nresults";
    static final String START = "start";
    static final String ORDER_FIELD = "order_field";
    static final String ORDER_BY = "order_by";
    static final String SELECT_PREDICATE = "select_predicate";
    static final String SELECT_SNIPPETS = "select_snippets";
    static final String SELECT_SYNTHESIS = "select_synthesis";
    static final String SELECT_EXCLUDE_SYNTHESIS = "select_exclude_synthesis";
    static final String SELECT_FILE = "select_file";
    static final String SELECT_CSL = "select_csl";
    static final String SELECT_UOM = "select_uom";
    static final String SELECT_UNIT = "select_unit";
    static final String RESOURCEID_IN = "resourceid_in";
    static final String RESOURCEID_NOTIN = "resourceid_notin";
    static final String REFINE = "refine";
    static final String LOCALE = "locale";
    static final String WITH_NLS = "with_nls";
    static final String WITH_SYNTHESIS = "with_synthesis";
    static final String WITH_SYNTHESIS_ATTRIBUTE = "with_synthesis_attribute";
    static final String WITH_SYNTHESIS_HIERARCHICAL = "with_synthesis_hierarchical";
    static final String WITH_SYNTHESIS_REFINE = "with_synthesis_refine";
    static final String WITH_EXCLUDE_SYNTHESIS_ONLY = "with_exclude_synthesis_only";
    static final String WITH_NON_SEARCHABLE_SEARCH = "with_non_searchable_search";
    static final String WITH_INDEXING_DATE = "with_indexing_date";
    static final String ENABLE_MONO_SIXW = "enable_mono_sixw";
    static final String UNESCAPE_SLASHES = "unescape_slashes_in_attribute_values";

    /** Parameters whose value is a JSON number, or JSON text, or an array of strings. */
    private static final List<String> NUMBER_KEYS = Arrays.asList(NRESULTS, START, "delta_time_interval");
    private static final List<String> JSON_KEYS = Arrays.asList(SELECT_UNIT, REFINE);
    private static final List<String> LIST_KEYS = Arrays.asList(ORDER_FIELD, ORDER_BY, RESOURCEID_IN, RESOURCEID_NOTIN,
            "link_types", "uris", "resourceid", "physicalid");

    protected SearchQueryParamParser() {
    }

    /**
     * Reads a whole request object into param.
     *
     * @param paramSetAPI  collects the sign-in values, may be null
     * @param sourceParser reads the source block, may be null (the block is then an unknown key)
     */
    public static <T extends SearchQueryParam> T parseJSON(JsonParser parser, T param, Map<String, Set<String>> paramSetAPI,
            JSONUtils.ParserObject sourceParser) throws ParsingException {
        try {
            readStartObject(parser, "search");
            String key;
            while ((key = JSONUtils.parseNextKey(parser, "search")) != null) {
                if (!parseJSONQuery(parser, param, key)
                        && !LoginParamParser.parseLoginParameter(parser, param, paramSetAPI, key)
                        && !(sourceParser != null && SearchSourceParamParser.parseSearchSourceParameter(parser, sourceParser, key))) {
                    throw new ParsingException("Unknown parameter: " + key);
                }
            }
            return param;
        } catch (JsonException e) {
            throw new ParsingException(e);
        }
    }

    /** Reads the parameters of a form or GET request into param, by the same rules as parseJSON. */
    public static <T extends SearchQueryParam> T parseParameters(T param, Map<String, String[]> parameters) throws ParsingException {
        try (JsonParser parser = JSONUtils.PARSER_FACTORY.createParser(new StringReader(parametersToJSON(parameters)))) {
            return parseJSON(parser, param, null, null);
        }
    }

    /**
     * Reads the value of key when it is one of the search keys.
     *
     * @return false, reading nothing, for any other key
     */
    public static boolean parseJSONQuery(JsonParser parser, SearchQueryParam param, String key) throws ParsingException {
        switch (key) {
        case QUERY:
            param.query = JSONUtils.parseString(parser, key);
            return true;
        case LABEL:
            param.label = JSONUtils.parseString(parser, key);
            return true;
        case NRESULTS:
            param.nresults = JSONUtils.parseInteger(parser, key);
            return true;
        case START:
            param.start = JSONUtils.parseInteger(parser, key);
            return true;
        case ORDER_FIELD:
            param.order_field = JSONUtils.parseListString(parser, key);
            return true;
        case ORDER_BY:
            param.order_by = new ArrayList<>();
            for (String order : JSONUtils.parseListString(parser, key)) {
                param.order_by.add(parseOrder(order));
            }
            return true;
        case SELECT_PREDICATE:
            param.select_predicate = JSONUtils.parseListString(parser, key);
            return true;
        case SELECT_SNIPPETS:
            param.select_snippets = JSONUtils.parseListString(parser, key);
            return true;
        case SELECT_SYNTHESIS:
            param.select_synthesis = JSONUtils.parseListString(parser, key);
            return true;
        case SELECT_EXCLUDE_SYNTHESIS:
            param.select_exclude_synthesis = JSONUtils.parseListString(parser, key);
            return true;
        case SELECT_FILE:
            param.select_file = JSONUtils.parseListString(parser, key);
            return true;
        case SELECT_CSL:
            param.select_csl = JSONUtils.parseListString(parser, key);
            return true;
        case SELECT_UOM:
            param.select_uom = JSONUtils.parseListString(parser, key);
            return true;
        case SELECT_UNIT:
            parseUnit(param.select_unit, parser);
            return true;
        case RESOURCEID_IN:
            param.resourceid_in = JSONUtils.parseListString(parser, key);
            return true;
        case RESOURCEID_NOTIN:
            param.resourceid_notin = JSONUtils.parseListString(parser, key);
            return true;
        case REFINE:
            parseRefine(parser, param.refine);
            return true;
        case LOCALE:
            param.locale = JSONUtils.parseString(parser, key);
            return true;
        case WITH_NLS:
            param.with_nls = JSONUtils.parseBool(parser, key);
            return true;
        case WITH_SYNTHESIS:
            param.with_synthesis = JSONUtils.parseBool(parser, key);
            return true;
        case WITH_SYNTHESIS_ATTRIBUTE:
            param.with_synthesis_attribute = JSONUtils.parseBool(parser, key);
            return true;
        case WITH_SYNTHESIS_HIERARCHICAL:
            param.with_synthesis_hierarchical = JSONUtils.parseBool(parser, key);
            return true;
        case WITH_SYNTHESIS_REFINE:
            param.with_synthesis_refine = JSONUtils.parseBool(parser, key);
            return true;
        case WITH_EXCLUDE_SYNTHESIS_ONLY:
            param.with_exclude_synthesis_only = JSONUtils.parseBool(parser, key);
            return true;
        case WITH_NON_SEARCHABLE_SEARCH:
            param.with_non_searchable_search = JSONUtils.parseBool(parser, key);
            return true;
        case WITH_INDEXING_DATE:
            param.with_indexing_date = JSONUtils.parseBool(parser, key);
            return true;
        case ENABLE_MONO_SIXW:
            param.enable_mono_sixw = JSONUtils.parseBool(parser, key);
            return true;
        case UNESCAPE_SLASHES:
            param.unescape_slashes_in_attribute_values = JSONUtils.parseBool(parser, key);
            return true;
        default:
            return false;
        }
    }

    /** Reads a select_unit object, {"predicate": "unit", ...}, into units. */
    public static void parseUnit(Map<String, String> units, JsonParser parser) throws ParsingException {
        readStartObject(parser, SELECT_UNIT);
        String predicate;
        while ((predicate = JSONUtils.parseNextKey(parser, SELECT_UNIT)) != null) {
            units.put(predicate, JSONUtils.parseString(parser, SELECT_UNIT + "_" + predicate));
        }
    }

    /** Reads the next event, which must open an object. */
    public static void readStartObject(JsonParser parser, String name) throws ParsingException {
        JsonParser.Event event = parser.hasNext() ? parser.next() : null;
        if (event != JsonParser.Event.START_OBJECT) {
            throw new ParsingException(name + ": an object expected, found " + event);
        }
    }

    /**
     * Turns form or GET parameters into a JSON object text, the value type chosen by the key: a
     * flag (with_*, enable_mono_sixw, unescape_*), a number, JSON text, an array (select_* and the
     * id and order lists) or a string (the first value).
     */
    public static String parametersToJSON(Map<String, String[]> parameters) throws ParsingException {
        StringWriter out = new StringWriter();
        try (JsonGenerator g = JSONUtils.GENERATOR_FACTORY.createGenerator(out)) {
            g.writeStartObject();
            for (Map.Entry<String, String[]> e : parameters.entrySet()) {
                String key = e.getKey();
                String[] values = e.getValue();
                if (values == null || values.length == 0) {
                    continue;
                }
                if (LIST_KEYS.contains(key) || (key.startsWith("select_") && !SELECT_UNIT.equals(key))) {
                    g.writeStartArray(key);
                    for (String v : values) {
                        g.write(v);
                    }
                    g.writeEnd();
                } else if (JSON_KEYS.contains(key)) {
                    g.write(key, readJSON(key, values[0]));
                } else if (key.startsWith("with_") || key.startsWith("unescape_") || ENABLE_MONO_SIXW.equals(key)) {
                    g.write(key, parseFlag(key, values[0]));
                } else if (NUMBER_KEYS.contains(key)) {
                    g.write(key, parseNumber(key, values[0]));
                } else {
                    g.write(key, values[0]);
                }
            }
            g.writeEnd();
        }
        return out.toString();
    }

    private static Order parseOrder(String order) throws ParsingException {
        try {
            return Order.valueOf(order);
        } catch (IllegalArgumentException e) {
            throw new ParsingException(ORDER_BY + ": asc or desc expected, found " + order);
        }
    }

    private static void parseRefine(JsonParser parser, Map<String, List<RefineTagger>> refine) throws ParsingException {
        JSONUtils.parseObject(parser, REFINE, (p, name) -> {
            String predicate = p.getString();
            List<RefineTagger> taggers = new ArrayList<>();
            JSONUtils.parseArrayObject(p, REFINE + "_" + predicate, (pa, n) -> taggers.add(parseTagger(pa, n)));
            refine.put(predicate, taggers);
        });
    }

    private static RefineTagger parseTagger(JsonParser parser, String name) throws ParsingException {
        List<String> field = null;
        List<String> object = null;
        String type = null;
        boolean excluded = false;
        String key;
        while ((key = JSONUtils.parseNextKey(parser, name)) != null) {
            switch (key) {
            case "field":
                field = JSONUtils.parseListString(parser, name + "_field");
                break;
            case "type":
                type = JSONUtils.parseString(parser, name + "_type");
                break;
            case "object":
                object = JSONUtils.parseListString(parser, name + "_object");
                break;
            case "excluded":
                excluded = JSONUtils.parseBool(parser, name + "_excluded");
                break;
            default:
                throw new ParsingException(name + ": unknown key " + key);
            }
        }
        if (field == null || field.isEmpty() || type == null || type.isEmpty() || object == null || object.isEmpty()) {
            throw new ParsingException(name + ": field, type and object are required");
        }
        return new RefineTagger(field, type, object, excluded);
    }

    private static boolean parseFlag(String key, String value) throws ParsingException {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        throw new ParsingException(key + ": true or false expected, found " + value);
    }

    private static long parseNumber(String key, String value) throws ParsingException {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new ParsingException(key + ": an integer expected, found " + value);
        }
    }

    private static JsonValue readJSON(String key, String value) throws ParsingException {
        try (JsonReader reader = Json.createReader(new StringReader(value))) {
            return reader.readValue();
        } catch (JsonException e) {
            throw new ParsingException(key + ": JSON expected, " + e.getMessage());
        }
    }
}
