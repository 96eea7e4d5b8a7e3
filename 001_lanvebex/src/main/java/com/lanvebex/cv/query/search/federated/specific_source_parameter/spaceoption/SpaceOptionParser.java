/*
 * Reads the "option" object of a request body into a SpaceOptionParam, one key at a time, as one
 * of the JSONUtils parser objects. parse is entered with the parser on a key name and does nothing
 * unless that key is "option". Each recognised key calls a setter or writes a field, and unknown
 * keys are skipped with their values. The facet_params entry is read by its own event loop and
 * then checked against a limit of 10 facets.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter.spaceoption;

import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

import java.util.Locale;

/**
 * SpaceOption parser
 */
public final class SpaceOptionParser implements JSONUtils.ParserObject {

    /**
     * The switch matches these keys by exact, case-sensitive equality, so with_Idx_Search must
     * arrive with exactly this casing.
     */
    private static final String fcs_url_mode = "fcs_url_mode";
    private static final String with_idx_search = "with_Idx_Search";
    private static final String with_rel_search = "with_relationship_search";
    private static final String dos_bucket = "dos_bucket";
    private static final String enable_mono_sixw = "enable_mono_sixw";
    private static final String with_synthesis_ranged = "with_synthesis_ranged";
    private static final String facet_params = "facet_params";
    private static final String facet_width = "width";
    private static final String facet_depth = "depth";

    public static final String parserName = "option";

    private final SpaceOptionParam param;

    public SpaceOptionParser(SpaceOptionParam param) {
        this.param = param;

    }

    @Override
    public void parse(JsonParser parser, String currentKey) throws ParsingException {
        // Returns without consuming any event when the current key is not "option".
        if (!parserName.equals(parser.getString())) {
            return;
        }
        // The value of "option" must be an object; anything else fails with the enclosing key as
        // the message.
        if (parser.next() != JsonParser.Event.START_OBJECT) {
            throw new ParsingException(currentKey);
        }

        String key = null;
        // parseNextKey returns null at the end of the object, which ends the loop. Error keys are
        // built as currentKey plus "_" plus the name, so with a currentKey of "option" a bad
        // bucket reports "option_dos_bucket".
        while ((key = JSONUtils.parseNextKey(parser, currentKey)) != null) {
            switch (key) {
            case dos_bucket:
                param.setDOSBucket(JSONUtils.parseString(parser, currentKey + "_" + dos_bucket));
                break;

            case fcs_url_mode:
                param.setFCSURLMode(JSONUtils.parseString(parser, currentKey + "_" + fcs_url_mode));
                break;
            case with_idx_search:
                param.setWithNonSearchableSearch(JSONUtils.parseBool(parser, currentKey + "_" + with_idx_search));
                break;
            case with_rel_search:
                param.setWithRelSearch(JSONUtils.parseBool(parser, currentKey + "_" + with_rel_search));
                break;
            case enable_mono_sixw:
                param.enable_mono_sixw = JSONUtils.parseBool(parser, currentKey + "_" + enable_mono_sixw);
                break;
            case with_synthesis_ranged:
                param.with_synthesis_ranged = JSONUtils.parseBool(parser, currentKey + "_" + with_synthesis_ranged);
                break;
            case facet_params:
                // The limit is checked only after the whole facet object has been read, so it
                // counts distinct lower-cased names: {"A":{},"a":{}} stores one entry.
                parseFacetParams(parser, currentKey);
                checkFacetParams(currentKey);
                break;
            default:
                // Unknown keys are skipped together with their values rather than rejected.
                JSONUtils.skipNext(parser, null);
                break;
            }
        }
    }

    private void checkFacetParams(String currentKey) throws ParsingException {
        // Up to 10 entries are allowed; an 11th distinct name fails the whole parse.
        if (param.facetParams.size() > 10) {
            throw new ParsingException(currentKey + "_no more than 10 facet params allowed per request !");
        }
    }

    private void parseFacetParams(JsonParser parser, String currentKey) throws ParsingException {
        // facet_params is a JSON object mapping facet names to parameter objects.
        JsonParser.Event event = parser.next();
        // Walks events until the END_OBJECT that closes facet_params and handles each KEY_NAME as
        // one facet.
        while (event != JsonParser.Event.END_OBJECT) {
            if (event == JsonParser.Event.KEY_NAME) {
                // Lower-casing uses Locale.ROOT so the result does not depend on the server's
                // default locale; a repeated name overwrites the earlier entry.
                String name = parser.getString().toLowerCase(Locale.ROOT);
                int depth = 0;
                int width = 0;
                event = parser.next();
                // only read depth/width when the value is an object
                if (event == JsonParser.Event.START_OBJECT) {
                    // Reads up to the facet object's END_OBJECT; keys other than depth and width
                    // are ignored, and their values pass through as non-key events.
                    while (event != JsonParser.Event.END_OBJECT) {
                        event = parser.next();
                        if (event == JsonParser.Event.KEY_NAME) {
                            switch (parser.getString()) {
                            case facet_depth:
                                depth = JSONUtils.parseInteger(parser, currentKey + "_" + facet_depth);
                                break;
                            case facet_width:
                                width = JSONUtils.parseInteger(parser, currentKey + "_" + facet_width);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
                // A facet whose value is not an object, or that omits depth or width, is still
                // stored with 0 for each missing number. For example, "Color": {"depth": 2} stores
                // color with depth 2 and width 0. Any rejection from FacetConfigParam is rethrown
                // as a ParsingException.
                try {
                    param.facetParams.put(name, new IFacetsConfigurationLoader.FacetConfigParam(depth, width, name));
                } catch (IFacetsConfigurationLoader.InvalidFacetConfigException e) {
                    throw new ParsingException(e);
                }
            }
            // Moves past the facet's closing event, or past its scalar value, to the next key or
            // the outer END_OBJECT.
            event = parser.next();
        }
    }

}
