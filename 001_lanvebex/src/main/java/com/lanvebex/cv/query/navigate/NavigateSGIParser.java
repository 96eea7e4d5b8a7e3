package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.federated_search.ParserUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateRelationship;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;

import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Streaming reader for the SGI navigation answer. Each step expects its caller to have already
 * read the event that opens its value, and checks that event itself.
 */
public class NavigateSGIParser {
    /**
     * Encoding and version are only checked to be strings; their values are read and dropped.
     */
    private static void parseInfos(Event event, JsonParser parser) throws ParsingException {
        String keyMet = null;
        if (event == Event.START_OBJECT) {
            while ((keyMet = ParserUtils.parseNextKey(parser, "INFOS")) != null) {
                switch (keyMet) {
                // We can have :
                // encoding, version
                case "encoding":
                    if (parser.next().equals(Event.VALUE_STRING)) {
                        parser.getString();
                    } else {
                        throw new ParsingException("parseInfos : returned encoding is in the wrong format");
                    }
                    break;
                case "version":
                    if (parser.next().equals(Event.VALUE_STRING)) {
                        parser.getString();
                    } else {
                        throw new ParsingException("parseInfos : returned version is in the wrong format");
                    }
                    break;
                default:
                    // Other keys are ignored
                    break;
                }
            }
        }
    }

    public static void parseResponse(JsonParser parser, Map<NavigatePattern, Collection<NavigateResult>> patternResults)
            throws ParsingException, CVServletException, UnexpectedException {
        String keyword;

        // The SGI json always start with an event.START_OBJECT
        if (parser.next() != Event.START_OBJECT) {
            throw new ParsingException("handleSGIResponse : The parser is in the wrong state.");
        }

        // The top level accepts only results, infos and errors, and any other key aborts with
        // UnexpectedException. Keys are handled in arrival order, so an errors entry after results
        // still fails the call after results were stored.
        while ((keyword = ParserUtils.parseNextKey(parser, "")) != null) {
            switch (keyword) {
            case "results":
                parseResults(parser.next(), parser, patternResults);
                break;
            case "infos":
                parseInfos(parser.next(), parser);
                break;
            case "errors":
                parseErrors(parser.next(), parser);
                break;
            default:
                throw new UnexpectedException("Unrecognised key from the SGI Response : " + keyword);
            }
        }
    }

    /**
     * This function will parse the SGI results and return them in the patternResults map
     * 
     * @param parser
     * @param patternResults
     * @throws ParsingException
     */
    private static void parseResults(Event event, JsonParser parser,
            Map<NavigatePattern, Collection<NavigateResult>> patternResults) throws ParsingException {
        // Results must be an array of pattern objects; any element that is not an object, other
        // than the closing bracket, fails the parse.
        if (event == Event.START_ARRAY) {
            // Each iteration over this while will do one pattern, we will finish once we have reach the end of the
            // results array
            while ((event = parser.next()) == Event.START_OBJECT) {
                parsePattern(event, parser, patternResults);
            }
            if (event != Event.END_ARRAY) {
                throw new ParsingException("parseResults : The parser is in the wrong state.");
            }
        }
    }

    /**
     * We'll want to find one pattern result during this function
     * 
     * @param parser
     * @param patternResults
     * @throws ParsingException
     */
    private static void parsePattern(Event event, JsonParser parser,
            Map<NavigatePattern, Collection<NavigateResult>> patternResults) throws ParsingException {
        String keyMet = null;
        Collection<NavigateResult> currentList = null;
        // withRel becomes true only when a matching pattern's last primitive is a
        // ParsedNavigateRelationship in return_rel mode; path elements then become
        // NavigateResultLinkRel.
        Boolean withRel = false;
        if (event == Event.START_OBJECT) {
            while ((keyMet = ParserUtils.parseNextKey(parser, "PATTERN")) != null) {
                switch (keyMet) {
                // We can have :
                // label, result
                case "label":
                    // We'll interpret the label tag, it will represent the pattern's id
                    if (parser.next().equals(Event.VALUE_STRING)) {
                        String label = parser.getString();
                        // We iterate the entries the pattern Results map supplied to this function in order to find
                        // the NavigatePattern that has the correct label
                        for (Map.Entry<NavigatePattern, Collection<NavigateResult>> pattern : patternResults
                                .entrySet()) {
                            // If several patterns share the label, the last one met in the map
                            // supplies the list, while withRel stays true once any of them has set
                            // it. A label that matches no pattern leaves currentList null, so a
                            // later result fails.
                            if (pattern.getKey().pnp.id.equals(label)) {
                                currentList = pattern.getValue();
                                // Then we'll directly check if we are working with a return_rel usecase, since we want
                                // to create different kind of objects (NavigateResultLink will replace NavigateResult)
                                if (pattern.getKey().getLastPrimitive() instanceof ParsedNavigateRelationship) {
                                    if (((ParsedNavigateRelationship) pattern.getKey()
                                            .getLastPrimitive()).mode.equals("return_rel")) {
                                        withRel = true;
                                    }
                                }
                            }
                        }
                    } else {
                        throw new ParsingException("parsePattern : returned label is in the wrong format");
                    }
                    break;
                // The result will come after the label (normally)
                case "result":
                    // We wanted to have found the current list by now, if not we're doing the parsing at an incorrect
                    // spot
                    if (currentList == null) {
                        throw new ParsingException("parsePattern : Current result is in the wrong order");
                    } else {
                        parsePatternResult(parser.next(), parser, currentList, withRel);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * This function will handle the "result" tag, we'll want to parse all path elements for this pattern
     * 
     * @param event
     * @param parser
     * @param currentList
     * @param withRel
     */
    private static void parsePatternResult(Event event, JsonParser parser, Collection<NavigateResult> currentList,
            boolean withRel) throws ParsingException {
        if (event == Event.START_ARRAY) {
            // We will iterate over all objects in the results tag
            while ((event = parser.next()) == Event.START_OBJECT) {
                // It's important to add all the objects together
                // ex : [ { "root" : "75b8bd8684dce02bf4cfa0640d03b9e9.QC2SR:0638bb8684dce096b1d4501f0e03bf4a.QC2SR",
                // (...) ] }, { "root" : "992e9c1dd06c053ae6a23d8dba031279.:f533a19dd06c05bd94d5a3dc5fa2e4b1", (...) ]
                // }, ... ]
                currentList.addAll(parseObject(event, parser, withRel));
            }
            if (event != Event.END_ARRAY) {
                throw new ParsingException("parsePatternResult : The parser is in the wrong state.");
            }
        }
    }

    /**
     * This function will handle an event start object, we'll want to handle the following keys : *
     * * "root" : This is the physicalid of the starting point, this is key -> We'll remember it * "paths" : This is a
     * list of paths for the current starting point
     * 
     * @param event
     * @param parser
     */
    private static List<NavigateResult> parseObject(Event event, JsonParser parser, boolean withRel)
            throws ParsingException {
        // Only count and result use root, so root must come before them in the object; otherwise
        // their NavigateResult is built with a null id. Paths do not use root.
        String root = null;
        String keyword;
        List<NavigateResult> currentNavResultList = new ArrayList<>();
        if (event == Event.START_OBJECT) {
            while ((keyword = ParserUtils.parseNextKey(parser, "Object")) != null) {
                switch (keyword) {
                case "root":
                    if (parser.next().equals(Event.VALUE_STRING)) {
                        root = parser.getString();
                    } else {
                        throw new ParsingException("parseObject : returned root is in the wrong format");
                    }
                    break;
                case "paths":
                    // It's important to add every results (depending on the number of paths in the "paths" array)
                    currentNavResultList.addAll(parsePaths(parser.next(), parser, withRel));
                    break;
                case "count":
                    if (parser.next().equals(Event.VALUE_NUMBER)) {
                        // A count becomes its own NavigateResult with sgiCountsOnly set, added
                        // alongside any path results for the same root.
                        int count = parser.getInt();
                        NavigateResult nr = new NavigateResult(root);
                        // The count is stored on a new result for the current root
                        nr.sgiCountsOnly = count;
                        currentNavResultList.add(nr);
                    } else {
                        throw new ParsingException("parseObject : returned count is in the wrong format");
                    }
                    break;
                case "result":
                    // Each element of a result array hangs directly off one shared root node, so
                    // these are one-step paths, unlike paths, where elements chain.
                    currentNavResultList
                            .addAll(parseResultObjects(parser.next(), parser,
                                    new NavigateResult(
                                            root),
                                    withRel));
                    break;
                default:
                    break;
                }
            }
        } else {
            throw new ParsingException("parseObject: The given parser is in the wrong state");
        }
        return currentNavResultList;
    }

    /**
     * This function will handle an event start array, each element of this array is a path for the current starting
     * point
     * 
     * @param event
     * @param parser
     */
    private static List<NavigateResult> parsePaths(Event event, JsonParser parser, boolean withRel)
            throws ParsingException {
        // Each inner array is one path and yields one result, its last node. An empty inner array
        // adds null to the list.
        List<NavigateResult> currentResultList = new ArrayList<>();
        if (event == Event.START_ARRAY) {
            // We're iterating into the paths array
            while ((event = parser.next()) == Event.START_ARRAY) {
                // We will interpret every path we encounter and add them to the result list
                currentResultList.add(parsePath(event, parser, withRel));
            }
            if (event != Event.END_ARRAY) {
                throw new ParsingException("parsePath: The given parser is in the wrong state");
            }
        } else {
            throw new ParsingException("parsePath: The given parser is in the wrong state");
        }
        return currentResultList;
    }

    /**
     * This function will parse a certain path into a NavigateResult object, a NavigateResult object is a linked list of
     * nodes, each one pointing to their parents. This is why we'll keep reference to the back of the list.
     * 
     * @param event
     * @param parser
     * @return
     */
    private static NavigateResult parsePath(Event event, JsonParser parser, boolean withRel) throws ParsingException {
        // Elements chain in array order: each new node takes the previous one as its parent, and
        // the node returned is the last. Example: [A, B, C] gives C, whose parent is B, whose
        // parent is A.
        NavigateResult current = null;
        if (event == Event.START_ARRAY) {
            // We're iterating into the paths array
            while ((event = parser.next()) == Event.START_OBJECT) {
                // We will interpret every path we encounter
                current = parsePathObject(event, parser, current, withRel);
            }
            if (event != Event.END_ARRAY) {
                throw new ParsingException("parsePath: The given parser is in the wrong state");
            }
        } else {
            throw new ParsingException("parsePath: The given parser is in the wrong state");
        }
        return current;
    }

    /**
     * This fuction will parse a path object, if possible, it will return the last member of the list.
     * 
     * @param event
     * @param parser
     * @param current
     * @param withRel
     * @return
     * @throws ParsingException
     */
    private static NavigateResult parsePathObject(Event event, JsonParser parser, NavigateResult current,
            boolean withRel) throws ParsingException {
        // Any key other than uri, from and to fails the whole parse. The keys may come in any
        // order, because the node is built only after the object closes. A non-object event
        // returns current unchanged.
        if (event == Event.START_OBJECT) {
            // The 3 attributes we're watching for
            String uri = null;
            String from = null;
            String to = null;
            String keyword;
            while ((keyword = ParserUtils.parseNextKey(parser, "Object")) != null) {
                switch (keyword) {
                case "uri":
                    if (parser.next().equals(Event.VALUE_STRING)) {
                        uri = parser.getString();
                    } else {
                        throw new ParsingException("parsePathObject : returned uri is in the wrong format");
                    }
                    break;
                case "from":
                    Event nextEvent = parser.next();
                    from = parseFromToValue(nextEvent, parser);
                    break;
                case "to":
                    Event nextEvent1 = parser.next();
                    to = parseFromToValue(nextEvent1, parser);
                    break;
                default:
                    throw new ParsingException("parsePathObject : Unrecognisable key from path element.");
                }
            }
            // If the user did request the return_rel mode, we will create NavigateResultLink objects.
            if (from != null && to != null && withRel) {
                // A link needs a parent, so at the head of a path a plain node with the same uri
                // is made first and the link sits on top of it.
                if (current == null) {
                    current = new NavigateResult(uri);
                }
                current = new NavigateResultLinkRel(uri, current, from, to);
            } else {
                if (current == null) {
                    current = new NavigateResult(uri);
                } else {
                    // uri is still null here when the object had no uri key.
                    current = new NavigateResult(uri, current, NavHit.HitType.REGULAR);
                }
            }
        }
        return current;
    }

    /**
     * This function will be responsible of the parsing of the result tags on depth 1, these contain some path and will
     * try to extract as much as possible.
     * 
     * @param event
     * @param parser
     * @param result
     * @param withRel
     * @return
     */
    private static List<NavigateResult> parseResultObjects(Event event, JsonParser parser, NavigateResult result,
            boolean withRel) throws ParsingException {
        // We're iterating into the results array
        List<NavigateResult> currentResultList = new ArrayList<>();
        if (event == Event.START_ARRAY) {
            while ((event = parser.next()) == Event.START_OBJECT) {
                // Every element gets the same result as its parent; parsePathObject returns a new
                // node for each, and result itself is not added to the list.
                currentResultList.add(parsePathObject(event, parser, result, withRel));
            }
            if (event != Event.END_ARRAY) {
                throw new ParsingException("parseFromToValue: The given parser is in the wrong state");
            }
        } else {
            throw new ParsingException("parseResultObjects: The given parser is in the wrong state");
        }
        return currentResultList;
    }

    /**
     * Accepts a string, an array of strings or null; anything else, such as a number, fails. An
     * empty array gives null, so that end counts as absent.
     */
    private static String parseFromToValue(Event event, JsonParser parser) throws ParsingException {
        String value = null;
        // If we get the start array event, that means that we have an array
        if (event == Event.START_ARRAY) {
            // Several values may be given, only the last one is kept.
            while ((event = parser.next()) == Event.VALUE_STRING) {
                value = parser.getString();
            }
            if (event != Event.END_ARRAY) {
                throw new ParsingException("parseFromToValue: The given parser is in the wrong state");
            }
        } else if (event == Event.VALUE_STRING) {
            // This is the simple case, a single string value
            value = parser.getString();
        }
        // Normally, this value should not happen, as an id is always supplied, but here in case SGI is incorrectly
        // parsed
        else if (event == Event.VALUE_NULL) {
            // On a null event, getValue yields JsonValue.NULL, whose text is "null". The end is
            // therefore set to that text rather than left as Java null, and a link can still be
            // built.
            value = parser.getValue().toString();
        } else {
            throw new ParsingException("parseFromToValue: The given parser is in the wrong state");
        }
        return value;
    }

    /**
     * parseErrors is responsible of parsing the errors array, an exception is thrown if an error is found
     * 
     * @param event
     * @param parser
     * @throws ParsingException
     */
    public static void parseErrors(Event event, JsonParser parser) throws ParsingException, CVServletException {
        // We're iterating into the errors array
        if (event == Event.START_ARRAY) {
            // Each iteration over this while will do one error, we will finish once we have reach the end of the
            // errors array
            while ((event = parser.next()) == Event.START_OBJECT) {
                // The first error carrying a reason throws at once, so later errors in the array
                // are never read.
                parseError(event, parser);
            }
            if (event != Event.END_ARRAY) {
                throw new ParsingException("Path");
            }
        }
    }

    /**
     * We will iterate over the err object to process the returned error, this will be found in the "reason" tag.
     * @param event We check that we're in the right spot
     * @param parser The current parser, used in order to iterate into the JSON stream
     * @throws ParsingException
     * @throws CVServletException
     */
    public static void parseError(Event event, JsonParser parser) throws ParsingException, CVServletException {
        // A reason string ends parsing with a CVServletException carrying that text; code is only
        // type-checked. An error object without a reason returns normally, and parsing goes on.
        if (event == Event.START_OBJECT) {
            String keyMet = null;
            while ((keyMet = ParserUtils.parseNextKey(parser, "ERRORS")) != null) {
                switch (keyMet) {
                case "reason":
                    if (parser.next().equals(Event.VALUE_STRING)) {
                        throw new CVServletException(parser.getString());
                    } else {
                        throw new ParsingException("parseError : returned reason is in the wrong format");
                    }
                // After a valid code, control falls into default and leaves the switch just as a
                // break would.
                case "code":
                    if (parser.next().equals(Event.VALUE_STRING)) {
                        parser.getString();
                    } else {
                        throw new ParsingException("parseError : returned code is in the wrong format");
                    }
                default:
                    break;
                }
            }
        }
    }
}
