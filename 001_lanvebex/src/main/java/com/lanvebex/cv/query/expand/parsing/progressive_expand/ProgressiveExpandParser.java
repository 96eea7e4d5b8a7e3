/*
 * Turns a JSON progressive expand query, given as a string or a stream, into a filled
 * ProgressiveExpandQueryParam. The public entry points create one empty parameter object, open a
 * JsonParser on the input and hand it to ExpandParserUtils.parseJSONQuery together with a callback
 * object that holds that parameter object. For each key, the callback tries three key groups in a
 * fixed order: view and progressive expand fields, then attrgraph, 3D and advanced options, then
 * select keys. The first group that accepts the key writes into the shared parameter object.
 * Parser and parsing errors are rethrown as InvalidQueryParameterException.
 */
package com.lanvebex.cv.query.expand.parsing.progressive_expand;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.parsing.ExpandParserUtils;
import com.lanvebex.cv.query.expand.parsing.ExpandParsingConstant;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandParser;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandSelectParser;
import com.lanvebex.cv.query.expand.parsing.expand3d.Expand3DParser;
import com.lanvebex.cv.query.expand.parsing.view.ViewParser;
import com.lanvebex.cv.query.expand.query_param.progressive_expand.ProgressiveExpandQueryParam;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

/**
 * Parsing for ProgressiveExpand query
 */
public final class ProgressiveExpandParser implements ExpandParsingConstant {

    /**
     * Parse Progressive Expand option
     *
     * @param option Already created Query
     * @param p      JSON parser
     * @param key    Current key value
     * @throws ParsingException on invalid value
     * @return true if key has been handled
     */
    private static boolean parseProgressiveExpand(final JsonParser p, final ProgressiveExpandQueryParam option, final String key) throws ParsingException {
        // View keys are tried before the switch, so a key that ViewParser accepts is never matched
        // by the cases below; its empty branch still leads to returning true.
        if (ViewParser.parseView(p, option, key)) {
        } else {
            // Each case reads the current value under the same name as the key and stores it in
            // the matching setter; scalar values are kept as strings here.
            switch (key) {
                case "near_plane":
                    option.setNearPlane(JSONUtils.parseString(p, "near_plane"));
                    break;
                case "far_plane":
                    option.setFarPlane(JSONUtils.parseString(p, "far_plane"));
                    break;
                case "pixel_culling":
                    option.setPixelCulling(JSONUtils.parseString(p, "pixel_culling"));
                    break;
                case "max_path":
                    option.setMaxPath(JSONUtils.parseString(p, "max_path"));
                    break;
                case "last_screen_width_px":
                    option.setLastScreenWidthPx(JSONUtils.parseString(p, "last_screen_width_px"));
                    break;
                case "last_screen_height_px":
                    option.setLastScreenHeightPx(JSONUtils.parseString(p, "last_screen_height_px"));
                    break;
                // The eye position, sight and up vectors are read as lists of strings rather than
                // a single string.
                case "last_eye_position":
                    option.setLastEyePosition(JSONUtils.parseListString(p, "last_eye_position"));
                    break;
                case "last_sight":
                    option.setLastSight(JSONUtils.parseListString(p, "last_sight"));
                    break;
                case "last_up":
                    option.setLastUp(JSONUtils.parseListString(p, "last_up"));
                    break;
                case "last_angle":
                    option.setLastAngle(JSONUtils.parseString(p, "last_angle"));
                    break;
                case "last_near_plane":
                    option.setLastNearPlane(JSONUtils.parseString(p, "last_near_plane"));
                    break;
                case "last_far_plane":
                    option.setLastFarPlane(JSONUtils.parseString(p, "last_far_plane"));
                    break;
                case "last_pixel_culling":
                    option.setLastPixelCulling(JSONUtils.parseString(p, "last_pixel_culling"));
                    break;
                default:
                    // Returning false tells the caller that this group does not know the key, so
                    // the next group can try it.
                    return false;
            }
        }
        return true;
    }

    /**
     * Parse Progressive Expand Option
     *
     * @param p      JSON parser
     * @param option Already created Query
     * @param key    Current key value
     * @return true if key has been handled
     * @throws ParsingException on invalid value
     * @see #parseProgressiveExpand(JsonParser, ProgressiveExpandQueryParam, String)
     */
    private static boolean parseProgressiveExpandOption(final JsonParser p, final ProgressiveExpandQueryParam option, final String key) throws ParsingException {
        // Key groups are tried in order: general attrgraph options, then 3D options, then
        // advanced_options. A key accepted by an earlier group never reaches the later ones.
        if (ExpandParser.parseAttrgraphOption(p, option.attrgraphParam.option, key)) {
        } else if (Expand3DParser.parseAttrgraph3DOption(p, option.getOption3D(), key)) {
        } else {
            switch (key) {
                case "advanced_options":
                    // advanced_options is stored on the progressive expand sub-option, not on the
                    // top-level parameter object.
                    option.getOptionProgressiveExpand().setAdvancedOptions(JSONUtils.parseString(p, "advanced_options"));
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Parser for Progressive Expand JSON Query
     */
    private static final class ParseProgressiveExpandObjectJSONQuery implements ExpandParserUtils.ParseJSONQuery {
        /**
         * The parameter object that every handled key writes into; it is the same instance that
         * the public entry point returns.
         */
        private final ProgressiveExpandQueryParam option;

        ParseProgressiveExpandObjectJSONQuery(final ProgressiveExpandQueryParam option) {
            this.option = option;
        }

        @Override
        public boolean run(final JsonParser p, final String key) throws ParsingException {
            // Order matters: progressive expand keys win over the option groups, and both win over
            // select keys. If a key were known to two groups, only the first would set it.
            if (parseProgressiveExpand(p, option, key)) {
            } else if (parseProgressiveExpandOption(p, option, key)) {
            } else if (ExpandSelectParser.parseSelect(p, option.select, option.misc, key)) {
            } else {
                // key not consumed
                return false;
            }
            return true;
        }
    }

    /**
     * Parse Progressive Expand JSON Query
     *
     * @param progressiveExpandJSONQuery JSON containing progressive expand parameters
     * @return QueryParam for ExpandQuery action
     * @throws InvalidQueryParameterException Invalid Query parsing
     */
    public static ProgressiveExpandQueryParam parseProgressiveExpandJSONQuery(final String progressiveExpandJSONQuery) throws InvalidQueryParameterException {
        // The string is encoded as UTF-8 bytes and sent through the stream overload, so both entry
        // points share one parsing path.
        return parseProgressiveExpandJSONQuery(new ByteArrayInputStream(progressiveExpandJSONQuery.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Parse Progressive Expand JSON Query
     *
     * @param progressiveExpandJSONQuery Query
     * @return QueryParam for ExpandQuery action
     * @throws InvalidQueryParameterException Invalid Query parsing
     */
    public static ProgressiveExpandQueryParam parseProgressiveExpandJSONQuery(final InputStream progressiveExpandJSONQuery) throws InvalidQueryParameterException {
        // Created before parsing so that keys missing from the input leave whatever defaults the
        // constructor sets.
        ProgressiveExpandQueryParam option = new ProgressiveExpandQueryParam();
        // try-with-resources closes the parser when the block exits, on success or on error.
        try (JsonParser p = JSONUtils.PARSER_FACTORY.createParser(progressiveExpandJSONQuery)) {
            ParseProgressiveExpandObjectJSONQuery progressiveExpandParser = new ParseProgressiveExpandObjectJSONQuery(option);
            // Drives the parse and passes each key to the callback; the results arrive only
            // through the shared option object.
            ExpandParserUtils.parseJSONQuery(p, progressiveExpandParser);
        } catch (JsonParsingException | ParsingException e) {
            // Syntax errors from the JSON library and value errors from the key handlers are both
            // wrapped in the single exception type this method declares.
            throw new InvalidQueryParameterException(e);
        }
        // Returned only after a successful parse; on error no partly filled object leaves this
        // method.
        return option;
    }
}
