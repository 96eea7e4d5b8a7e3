/*
 * Turns the JSON body of a navigate request into a ParsedNavigateParam in one pass over a
 * streaming parser, and refuses malformed input with ParsingException. Scalar options and
 * primitives are stored on the result as they are read. The order lists of complex orders and
 * patterns are first kept as OrderRef lists, because they may name primitives and complex orders
 * that appear later in the body. Once the closing brace is read, every complex order is resolved
 * once and cached in the result. Patterns are then built in the order given, and type filters are
 * checked against the known pattern ids.
 */
package com.lanvebex.federated_search.navigate_utils;

import static com.lanvebex.cv.query.navigate.NavigateConstants.*;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Reads a navigate request:
 * <pre>
 * {"input_physical_ids": ["id1"], "label": "l", "version": 3, "flags": ["countsOnly"],
 *  "primitives": [
 *    {"id": 1, "navigate_from_rel": {"mode": "stop_at_bo", "navigate_rel_rel": false,
 *                                    "filter": {"rel_type": [..], "rel_attrs": [{"attr": "value"}], "bo_type": [..], "bo_attrs": [..]}}},
 *    {"id": 2, "navigate_to_sr": {"type": "SemanticRelation", "mode": "last",
 *                                 "filter": {"role": [..], "semantics": [..], "sr_id": [..], "app_index": [..]}}}],
 *  "orders": [{"orderid": 10, "order": [{"id": 1}, {"id": 2, "iter": 2}]}],
 *  "patterns": [{"id": "p1", "order": [{"orderid": 10, "iter": -1}], "flags": ["returnPaths", "returnMatches"]}],
 *  "patternTypeFilters": {"p1": {"typesToReturn": [..], "typesToNotReturn": [..], "isNotReturnPreferred": false, "filterLinksOn": "owner"}},
 *  "attributes": [..], "fileAttributes": [..], "start": 0, "max_fetch": 100, "with_ghost_objects": false,
 *  "with_synthesis": false, "select_synthesis": [..], "enable_mono_sixw": true, "with_synthesis_hierarchical": false,
 *  "with_synthesis_attribute": false, "select_unit": {"attr": "unit"}, "select_csl": [..], "redirectQueryToSGI": false}
 * </pre>
 * The primitive kinds are navigate_to_rel, navigate_from_rel (modes stop_at_bo, stop_at_origin,
 * stop_at_destination, stop_at_rel, return_rel), navigate_to_sr (modes last, first, path) and
 * navigate_from_sr (modes contains, starts, ends); the first mode is the default. An order element
 * names a primitive ("id") or a complex order from "orders" ("orderid"); its "iter" is the number
 * of runs (default 1), -1 to recurse, null to run until a step finds nothing. Unknown keys are
 * skipped.
 */
public final class NavigateParser {

    /**
     * These are keys this parser names itself; every other key comes from the statically imported
     * NavigateConstants.
     */
    private static final String START = "start";
    private static final String MAX_FETCH = "max_fetch";
    private static final String SELECT_UNIT = "select_unit";
    private static final String SELECT_CSL = "select_csl";
    private static final String REDIRECT_QUERY_TO_SGI = "redirectQueryToSGI";

    /**
     * checkMode falls back to the first entry of each list when a primitive sets no mode, so the
     * order of entries here decides each kind's default mode.
     */
    private static final List<String> REL_MODES = Arrays.asList(NAV_MODE_NO_STOP, NAV_MODE_NO_STOP_ORI,
            NAV_MODE_NO_STOP_DEST, NAV_MODE_STOP_AT_REL, NAV_MODE_RETURN_REL);
    private static final List<String> TO_SR_MODES = Arrays.asList(NAV_TO_SR_MODE_LAST, NAV_TO_SR_MODE_FIRST, NAV_TO_SR_MODE_PATH);
    private static final List<String> FROM_SR_MODES = Arrays.asList(NAV_FROM_SR_CONTAINS, NAV_FROM_SR_BEGIN_WITH, NAV_FROM_SR_ENDS_WITH);
    /**
     * filterLinksOn accepts only these values, compared exactly; no default is applied here when
     * the key is absent.
     */
    private static final List<String> LINK_FILTERING_MODES = Arrays.asList(PTF_LFM_OWNER, PTF_LFM_ELEMENTS, PTF_LFM_BOTH);

    private NavigateParser() {
    }

    /** An order element as written; resolved once the whole request is read. */
    private static final class OrderRef {
        /**
         * Any OrderRef that parseOrderRefs keeps has exactly one of primitiveId and orderId set.
         */
        Integer primitiveId;
        Integer orderId;
        /**
         * The count is 1 unless the element gives iter. Null is a real value here, kept apart from
         * a missing count, and -1 selects the recursive order classes.
         */
        Integer iter = 1;
    }

    /**
     * Expects the parser to stand before the request's opening brace and consumes the whole
     * object; the logger only records unknown top-level keys. A repeated plain option replaces its
     * earlier value, while a repeated select_unit adds its entries to pnp.selectUnit.
     */
    public static ParsedNavigateParam parseJSON(JsonParser parser, Logger logger) throws ParsingException {
        // Any other first event, such as an array or a bare string, is refused before anything is
        // stored.
        if (parser.next() != Event.START_OBJECT) {
            throw new ParsingException("navigate: the request must be a JSON object");
        }
        ParsedNavigateParam pnp = new ParsedNavigateParam();
        // Maps each complex order id to its unresolved elements. A HashMap is enough because each
        // order is resolved once and cached, whatever the iteration order.
        Map<Integer, List<OrderRef>> complexRefs = new HashMap<>();
        // Insertion order is kept so that each pattern's index follows its place in the body.
        Map<String, List<OrderRef>> patternRefs = new LinkedHashMap<>();
        String key;
        while ((key = JSONUtils.parseNextKey(parser, "navigate")) != null) {
            switch (key) {
            case INPUT_PHYSICAL_IDS:
                pnp.inputIds = JSONUtils.parseListString(parser, key);
                break;
            case LABEL:
                pnp.label = JSONUtils.parseString(parser, key);
                break;
            case VERSION:
                // Stores the result of BigDecimal.compareTo, which is -1, 0 or 1, not a flag. It
                // is positive when the request's version is above SERVER_VERSION, zero when equal
                // and negative when below. compareTo ignores scale, so 3 and 3.0 give the same
                // result.
                pnp.isVersionAheadOfClient = parseVersion(parser).compareTo(SERVER_VERSION);
                break;
            case GLOBAL_FLAGS:
                pnp.flags = JSONUtils.parseListString(parser, key);
                break;
            case ATTRIBUTES:
                pnp.attributes = JSONUtils.parseListString(parser, key);
                break;
            case FILE_ATTRIBUTES:
                pnp.fileAttributes = JSONUtils.parseListString(parser, key);
                break;
            case START:
                pnp.start = JSONUtils.parseInteger(parser, key);
                break;
            case MAX_FETCH:
                pnp.max_fetch = JSONUtils.parseInteger(parser, key);
                break;
            case WITH_GHOST_OBJECTS:
                pnp.withGhostObjects = JSONUtils.parseBool(parser, key);
                break;
            case WITH_SYNTHESIS:
                pnp.withSynthesis = JSONUtils.parseBool(parser, key);
                break;
            case SELECT_SYNTHESIS:
                pnp.selectSynthesis = JSONUtils.parseListString(parser, key);
                break;
            case ENABLE_MONO_SIW:
                pnp.enableMonoSixw = JSONUtils.parseBool(parser, key);
                break;
            case WITH_SYNTHESIS_HIERARCHICAL:
                pnp.withSynthesisHierarchical = JSONUtils.parseBool(parser, key);
                break;
            case WITH_SYNTHESIS_ATTRIBUTE:
                pnp.withSynthesisAttribute = JSONUtils.parseBool(parser, key);
                break;
            case SELECT_UNIT:
                // select_unit must be an object whose member values are strings. Each value is
                // read under the name select_unit_<attr> and added to pnp.selectUnit.
                expect(parser, Event.START_OBJECT, key);
                String attr;
                while ((attr = JSONUtils.parseNextKey(parser, key)) != null) {
                    pnp.selectUnit.put(attr, JSONUtils.parseString(parser, key + "_" + attr));
                }
                break;
            case SELECT_CSL:
                pnp.selectCSL = JSONUtils.parseListString(parser, key);
                break;
            case REDIRECT_QUERY_TO_SGI:
                pnp.redirectQueryToSGI = JSONUtils.parseBool(parser, key);
                break;
            // Primitives, orders and patterns may come in any order in the body, because order
            // elements are resolved only after the loop.
            case PRIMITIVES:
                parsePrimitives(parser, pnp);
                break;
            case ORDERS:
                parseComplexOrders(parser, complexRefs);
                break;
            case PATTERNS:
                parsePatterns(parser, pnp, patternRefs);
                break;
            // Type filters are stored at once but checked against pattern ids only after the loop,
            // because the patterns may come later in the body.
            case PATTERNTYPEFILTERS:
                parsePatternTypeFilters(parser, pnp);
                break;
            default:
                logger.debug("[NAVIGATE] unknown key {} skipped", key);
                // Skips the value so that the loop resumes at the next key.
                JSONUtils.skipNext(parser, null);
            }
        }

        // Orders name primitives and complex orders that may come later in the request.
        for (Integer orderId : complexRefs.keySet()) {
            // Every complex order is resolved here, even one that no pattern names. So an unused
            // order that names an unknown primitive or contains itself still fails the request.
            // Each call starts with an empty open set, and an order already cached by an earlier
            // call returns at once.
            resolveComplex(orderId, pnp, complexRefs, new HashSet<>(), "orders");
        }
        for (Map.Entry<String, List<OrderRef>> e : patternRefs.entrySet()) {
            String id = e.getKey();
            // All complex orders are cached by now, so pattern resolution only looks them up. The
            // context string puts the pattern id into errors, e.g. "pattern p1 names unknown
            // primitive 4".
            List<ParsedNavigateOrder> orders = resolveAll(e.getValue(), pnp, complexRefs, new HashSet<>(), "pattern " + id);
            // The index is the number of patterns already added, so it follows body order.
            // patternFlags has an entry for every id in patternRefs because parsePatterns stores
            // both together.
            pnp.patterns.add(new ParsedNavigatePattern(id, pnp.patterns.size(), orders, pnp.patternFlags.get(id)));
        }
        // A type filter for a pattern that is not in the body is refused; a pattern without a type
        // filter is fine.
        for (String id : pnp.patternTypeFilters.keySet()) {
            if (!patternRefs.containsKey(id)) {
                throw new ParsingException(PATTERNTYPEFILTERS + " names unknown pattern " + id);
            }
        }
        return pnp;
    }

    /**
     * Accepts a JSON number or a numeric string, so 3.1 and "3.1" give the same value. A string
     * such as "v3" raises NumberFormatException, which is caught and ends in the same
     * ParsingException as a boolean, null, object or array.
     */
    private static BigDecimal parseVersion(JsonParser parser) throws ParsingException {
        Event event = parser.next();
        try {
            if (event == Event.VALUE_NUMBER) {
                return parser.getBigDecimal();
            }
            if (event == Event.VALUE_STRING) {
                return new BigDecimal(parser.getString());
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ParsingException(VERSION + " must be a number");
    }

    /**
     * Consumes exactly one event. The message says "an array" for START_ARRAY and "an object" for
     * anything else, which covers the two uses here.
     */
    private static void expect(JsonParser parser, Event expected, String where) throws ParsingException {
        if (parser.next() != expected) {
            throw new ParsingException(where + " must be " + (expected == Event.START_ARRAY ? "an array" : "an object"));
        }
    }

    /**
     * The element loops stop at the first event that is not START_OBJECT. In [{"id": 1}, 2] the
     * loop halts at the number and this check refuses it; only END_ARRAY passes.
     */
    private static void expectArrayEnd(Event event, String where) throws ParsingException {
        if (event != Event.END_ARRAY) {
            throw new ParsingException(where + " must hold objects only");
        }
    }

    /**
     * Reads the primitives array into pnp.primitives, keyed by integer id. Each element needs an
     * id and exactly one kind block. Mode, type, navigate_rel_rel and filter are read from inside
     * that block; any other key, at either level, is skipped.
     */
    private static void parsePrimitives(JsonParser parser, ParsedNavigateParam pnp) throws ParsingException {
        expect(parser, Event.START_ARRAY, PRIMITIVES);
        Event event;
        while ((event = parser.next()) == Event.START_OBJECT) {
            Integer id = null;
            String kind = null;
            String mode = null;
            // Only the two SR kinds receive the type, so a type given inside a relationship block
            // is read and dropped.
            String type = NAV_SR_DEFAULT_TYPE;
            // navigate_rel_rel can likewise be read from any kind block, but it is passed only to
            // relationship primitives.
            boolean relRel = false;
            // Without a filter key the primitive gets an empty filter rather than null; a second
            // filter key replaces the first.
            ParsedNavigateFilter filter = new ParsedNavigateFilter();
            String key;
            while ((key = JSONUtils.parseNextKey(parser, PRIMITIVES)) != null) {
                switch (key) {
                case PRIMITIVE_ID:
                    id = JSONUtils.parseInteger(parser, key);
                    break;
                case NAVIGATE_REL_TO:
                case NAVIGATE_REL_FROM:
                case NAVIGATE_TO_SR:
                case NAVIGATE_FROM_SR:
                    // A second kind key is refused even when it repeats the same kind.
                    if (kind != null) {
                        throw new ParsingException("a primitive has two kinds: " + kind + " and " + key);
                    }
                    kind = key;
                    expect(parser, Event.START_OBJECT, key);
                    String k;
                    while ((k = JSONUtils.parseNextKey(parser, key)) != null) {
                        switch (k) {
                        case MODE:
                            mode = JSONUtils.parseString(parser, k);
                            break;
                        case TYPE:
                            type = JSONUtils.parseString(parser, k);
                            break;
                        case NAVIGATE_REL_REL:
                            relRel = JSONUtils.parseBool(parser, k);
                            break;
                        case FILTER:
                            filter = parseFilter(parser);
                            break;
                        default:
                            JSONUtils.skipNext(parser, null);
                        }
                    }
                    break;
                default:
                    JSONUtils.skipNext(parser, null);
                }
            }
            // This check runs after the element closes, so the id may come after the kind block.
            if (id == null || kind == null) {
                throw new ParsingException("a primitive needs an " + PRIMITIVE_ID + " and one of " + NAVIGATE_REL_TO + ", "
                        + NAVIGATE_REL_FROM + ", " + NAVIGATE_TO_SR + ", " + NAVIGATE_FROM_SR);
            }
            // The name is the id in decimal, e.g. 7 becomes "7". It also labels mode errors.
            String name = String.valueOf(id);
            ParsedNavigatePrimitive primitive;
            switch (kind) {
            case NAVIGATE_REL_TO:
            case NAVIGATE_REL_FROM:
                primitive = new ParsedNavigateRelationship(name, filter, kind.equals(NAVIGATE_REL_TO) ? NAV_DIRECTION_TO : NAV_DIRECTION_FROM,
                        checkMode(mode, REL_MODES, name), relRel);
                break;
            case NAVIGATE_TO_SR:
                primitive = new ParsedNavigateToSR(name, filter, type, checkMode(mode, TO_SR_MODES, name));
                break;
            // Only navigate_from_sr can reach this branch, because kind always holds one of the
            // four kind keys.
            default:
                primitive = new ParsedNavigateFromSR(name, filter, type, checkMode(mode, FROM_SR_MODES, name));
            }
            // put returns the earlier primitive when an id repeats, and that makes the request
            // fail.
            if (pnp.primitives.put(id, primitive) != null) {
                throw new ParsingException("primitive " + id + " is given twice");
            }
        }
        expectArrayEnd(event, PRIMITIVES);
    }

    /** No mode gives the first allowed one. */
    private static String checkMode(String mode, List<String> allowed, String primitive) throws ParsingException {
        // With no mode, a navigate_to_sr primitive gets the first entry of TO_SR_MODES. A given
        // mode must equal an entry exactly, case included, because List.contains uses equals;
        // otherwise the error lists the allowed modes.
        if (mode == null) {
            return allowed.get(0);
        }
        if (!allowed.contains(mode)) {
            throw new ParsingException("primitive " + primitive + ": unknown " + MODE + " '" + mode + "', expected one of " + allowed);
        }
        return mode;
    }

    /**
     * Each filter key is optional and is not checked against the primitive's kind, so a role
     * inside a relationship filter is stored like any other key. Absent keys keep the values of a
     * new ParsedNavigateFilter, and unknown keys are skipped.
     */
    private static ParsedNavigateFilter parseFilter(JsonParser parser) throws ParsingException {
        expect(parser, Event.START_OBJECT, FILTER);
        ParsedNavigateFilter filter = new ParsedNavigateFilter();
        String key;
        while ((key = JSONUtils.parseNextKey(parser, FILTER)) != null) {
            switch (key) {
            case REL_TYPE:
                filter.rel_type = JSONUtils.parseListString(parser, key);
                break;
            case REL_ATTRS:
                filter.rel_attrs = parseAttributes(parser, key);
                break;
            case BO_TYPE:
                filter.bo_type = JSONUtils.parseListString(parser, key);
                break;
            case BO_ATTRS:
                filter.bo_attrs = parseAttributes(parser, key);
                break;
            case ROLE:
                filter.role = JSONUtils.parseListString(parser, key);
                break;
            case SEMANTICS:
                filter.semantics = JSONUtils.parseListString(parser, key);
                break;
            case SR_ID:
                filter.sr_id = JSONUtils.parseListString(parser, key);
                break;
            case APP_INDEX:
                filter.appindex = JSONUtils.parseListString(parser, key);
                break;
            default:
                JSONUtils.skipNext(parser, null);
            }
        }
        return filter;
    }

    /** An array of groups; each group is an object of attribute name to value. */
    private static List<ParsedNavigateFilter.Attributes> parseAttributes(JsonParser parser, String where) throws ParsingException {
        // An empty array gives an empty list, but an empty object inside it is refused at the size
        // check. [{"a": "1", "b": "2"}, {"c": "3"}] gives two groups, the first with two entries;
        // the values must be strings.
        expect(parser, Event.START_ARRAY, where);
        List<ParsedNavigateFilter.Attributes> groups = new ArrayList<>();
        Event event;
        while ((event = parser.next()) == Event.START_OBJECT) {
            ParsedNavigateFilter.Attributes group = new ParsedNavigateFilter.Attributes();
            String name;
            while ((name = JSONUtils.parseNextKey(parser, where)) != null) {
                group.add(name, JSONUtils.parseString(parser, where + "_" + name));
            }
            if (group.size() == 0) {
                throw new ParsingException(where + " holds an empty attribute group");
            }
            groups.add(group);
        }
        expectArrayEnd(event, where);
        return groups;
    }

    /**
     * Entries are stored unresolved. An entry with an empty order passes here and is refused later
     * by resolveAll, while a repeated orderid is refused at once.
     */
    private static void parseComplexOrders(JsonParser parser, Map<Integer, List<OrderRef>> complexRefs) throws ParsingException {
        expect(parser, Event.START_ARRAY, ORDERS);
        Event event;
        while ((event = parser.next()) == Event.START_OBJECT) {
            Integer id = null;
            List<OrderRef> refs = null;
            String key;
            while ((key = JSONUtils.parseNextKey(parser, ORDERS)) != null) {
                switch (key) {
                case ORDERID:
                    id = JSONUtils.parseInteger(parser, key);
                    break;
                case ORDER:
                    refs = parseOrderRefs(parser, ORDERS);
                    break;
                default:
                    JSONUtils.skipNext(parser, null);
                }
            }
            if (id == null || refs == null) {
                throw new ParsingException("an entry of " + ORDERS + " needs an " + ORDERID + " and an " + ORDER);
            }
            if (complexRefs.put(id, refs) != null) {
                throw new ParsingException("complex order " + id + " is given twice");
            }
        }
        expectArrayEnd(event, ORDERS);
    }

    private static void parsePatterns(JsonParser parser, ParsedNavigateParam pnp, Map<String, List<OrderRef>> patternRefs) throws ParsingException {
        expect(parser, Event.START_ARRAY, PATTERNS);
        Event event;
        while ((event = parser.next()) == Event.START_OBJECT) {
            String id = null;
            List<OrderRef> refs = null;
            PatternFlags flags = new PatternFlags();
            String key;
            while ((key = JSONUtils.parseNextKey(parser, PATTERNS)) != null) {
                switch (key) {
                case ID:
                    id = JSONUtils.parseString(parser, key);
                    break;
                case ORDER:
                    refs = parseOrderRefs(parser, PATTERNS);
                    break;
                // Flags are matched exactly. A flag that is neither of the two and does not start
                // with the pagination prefix is ignored, and when several pagination flags are
                // given the last one wins.
                case PTFLGS_PATTERN_FLAGS:
                    for (String flag : JSONUtils.parseListString(parser, key)) {
                        if (flag.equals(PTFLGS_RETURN_PATHS)) {
                            flags.returnPaths = true;
                        } else if (flag.equals(PTFLGS_RETURN_MATCHES)) {
                            flags.returnMatches = true;
                        } else if (flag.startsWith(PatternFlags.Pagigation.PREFIX)) {
                            flags.pagigation = PatternFlags.Pagigation.fromStr(flag);
                        }
                    }
                    break;
                default:
                    JSONUtils.skipNext(parser, null);
                }
            }
            if (id == null || refs == null) {
                throw new ParsingException("a pattern needs an " + ID + " and an " + ORDER);
            }
            // The same id goes into patternRefs and patternFlags together; parseJSON relies on
            // this when it looks up a pattern's flags.
            if (patternRefs.put(id, refs) != null) {
                throw new ParsingException("pattern " + id + " is given twice");
            }
            pnp.patternFlags.put(id, flags);
        }
        expectArrayEnd(event, PATTERNS);
    }

    /** An object of pattern id to type filter. */
    private static void parsePatternTypeFilters(JsonParser parser, ParsedNavigateParam pnp) throws ParsingException {
        // Unlike the other sections, this is an object keyed by pattern id, so it ends at its
        // closing brace and needs no expectArrayEnd. A pattern id given twice keeps the later
        // filter.
        expect(parser, Event.START_OBJECT, PATTERNTYPEFILTERS);
        String patternId;
        while ((patternId = JSONUtils.parseNextKey(parser, PATTERNTYPEFILTERS)) != null) {
            expect(parser, Event.START_OBJECT, PATTERNTYPEFILTERS + " " + patternId);
            ParsedPatternTypeFilter ptf = new ParsedPatternTypeFilter();
            String key;
            while ((key = JSONUtils.parseNextKey(parser, PATTERNTYPEFILTERS)) != null) {
                switch (key) {
                case PTF_TORETURN:
                    ptf.toReturn = JSONUtils.parseListString(parser, key);
                    break;
                case PTF_TONOTRETURN:
                    ptf.toNotReturn = JSONUtils.parseListString(parser, key);
                    break;
                case PTF_ISNOTPREF:
                    ptf.isNotReturnPreferred = JSONUtils.parseBool(parser, key);
                    break;
                case PTF_LINKFILTERINGMODE:
                    ptf.linkFilteringMode = JSONUtils.parseString(parser, key);
                    // The value is checked as soon as it is read, so the first bad filterLinksOn
                    // stops parsing.
                    if (!LINK_FILTERING_MODES.contains(ptf.linkFilteringMode)) {
                        throw new ParsingException(PATTERNTYPEFILTERS + " " + patternId + ": unknown " + key + " '"
                                + ptf.linkFilteringMode + "', expected one of " + LINK_FILTERING_MODES);
                    }
                    break;
                default:
                    JSONUtils.skipNext(parser, null);
                }
            }
            pnp.patternTypeFilters.put(patternId, ptf);
        }
    }

    /**
     * Reads one order list. Each element must name exactly one target and may carry iter. Elements
     * are kept in body order, which is the order resolveAll builds them in.
     */
    private static List<OrderRef> parseOrderRefs(JsonParser parser, String where) throws ParsingException {
        expect(parser, Event.START_ARRAY, where + " " + ORDER);
        List<OrderRef> refs = new ArrayList<>();
        Event event;
        while ((event = parser.next()) == Event.START_OBJECT) {
            OrderRef ref = new OrderRef();
            String key;
            while ((key = JSONUtils.parseNextKey(parser, ORDER)) != null) {
                switch (key) {
                case PRIMITIVE_ID:
                    ref.primitiveId = JSONUtils.parseInteger(parser, key);
                    break;
                case ORDERID:
                    ref.orderId = JSONUtils.parseInteger(parser, key);
                    break;
                case ITER:
                    // iter is read here rather than through JSONUtils so that null stays distinct
                    // from a number; 1.5 or "2" is refused.
                    Event value = parser.next();
                    if (value == Event.VALUE_NULL) {
                        ref.iter = null;
                    } else if (value == Event.VALUE_NUMBER && parser.isIntegralNumber()) {
                        ref.iter = parser.getInt();
                    } else {
                        throw new ParsingException(where + ": " + ITER + " must be an integer or null");
                    }
                    break;
                default:
                    JSONUtils.skipNext(parser, null);
                }
            }
            // The test is true when both ids are missing or both are given, so {} and {"id": 1,
            // "orderid": 10} are both refused.
            if ((ref.primitiveId == null) == (ref.orderId == null)) {
                throw new ParsingException(where + ": an order names either a primitive (" + PRIMITIVE_ID + ") or a complex order (" + ORDERID + ")");
            }
            // Allowed values are null, -1 and counts from 1. So 0 and -2 are refused, and 3 means
            // three runs.
            if (ref.iter != null && ref.iter != -1 && ref.iter < 1) {
                throw new ParsingException(where + ": bad " + ITER + " " + ref.iter + ", expected a count from 1, -1 to recurse or null");
            }
            refs.add(ref);
        }
        expectArrayEnd(event, where + " " + ORDER);
        return refs;
    }

    /**
     * Builds the order objects for one list, in list order. A complex element goes through
     * resolveComplex with the shared open set and receives the cached list, so every element that
     * names the same complex order holds the same list.
     */
    private static List<ParsedNavigateOrder> resolveAll(List<OrderRef> refs, ParsedNavigateParam pnp,
            Map<Integer, List<OrderRef>> complexRefs, Set<Integer> open, String where) throws ParsingException {
        // An empty order is refused here for patterns and complex orders alike, and where names
        // which one it was.
        if (refs.isEmpty()) {
            throw new ParsingException(where + " has an empty " + ORDER);
        }
        List<ParsedNavigateOrder> orders = new ArrayList<>();
        for (OrderRef ref : refs) {
            // iter -1 selects the recursive classes, which take no count. A null iter is not
            // recursion and passes through as the count.
            boolean rec = ref.iter != null && ref.iter == -1;
            if (ref.primitiveId != null) {
                ParsedNavigatePrimitive primitive = pnp.primitives.get(ref.primitiveId);
                if (primitive == null) {
                    throw new ParsingException(where + " names unknown primitive " + ref.primitiveId);
                }
                orders.add(rec ? new ParsedNavigatePrimitiveOrderRec(primitive, pnp.info)
                        : new ParsedNavigatePrimitiveOrder(primitive, ref.iter, pnp.info));
            } else {
                List<ParsedNavigateOrder> subs = resolveComplex(ref.orderId, pnp, complexRefs, open, where);
                orders.add(rec ? new ParsedNavigateComplexOrderRec(subs, pnp.info)
                        : new ParsedNavigateComplexOrder(subs, ref.iter, pnp.info));
            }
        }
        return orders;
    }

    /** open holds the complex orders being resolved, so one that contains itself is refused. */
    private static List<ParsedNavigateOrder> resolveComplex(Integer id, ParsedNavigateParam pnp,
            Map<Integer, List<OrderRef>> complexRefs, Set<Integer> open, String where) throws ParsingException {
        // The cache is checked first, so an order resolved earlier, whether from a pattern or from
        // the loop in parseJSON, is reused without another pass.
        List<ParsedNavigateOrder> done = pnp.complexOrders.get(id);
        if (done != null) {
            return done;
        }
        List<OrderRef> refs = complexRefs.get(id);
        if (refs == null) {
            throw new ParsingException(where + " names unknown complex order " + id);
        }
        // Example: order 10 holds orderid 20 and order 20 holds orderid 10. Resolving 10 opens
        // {10}, then 20 opens {10, 20}. When 20 names 10, which is not cached yet, add fails and
        // the request is refused with "complex order 10 contains itself".
        if (!open.add(id)) {
            throw new ParsingException("complex order " + id + " contains itself");
        }
        List<ParsedNavigateOrder> subs = resolveAll(refs, pnp, complexRefs, open, "complex order " + id);
        // Removing the id keeps open to the current chain. Caching only after resolution leaves an
        // order uncached while its own elements are built, which is what lets the open check catch
        // a cycle.
        open.remove(id);
        pnp.complexOrders.put(id, subs);
        return subs;
    }
}
