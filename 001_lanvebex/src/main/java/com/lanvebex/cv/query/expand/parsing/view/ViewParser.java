/*
 * Parses a view request into a ViewQueryParam. It tries handlers for each key in a fixed order:
 * expand3d keys, then "pass", then camera fields, then wrap options, then select fields. The first
 * handler that recognises a key consumes its value.
 */
package com.lanvebex.cv.query.expand.parsing.view;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.parsing.ExpandParserUtils;
import com.lanvebex.cv.query.expand.parsing.ExpandParsingConstant;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandSelectParser;
import com.lanvebex.cv.query.expand.parsing.expand3d.Expand3DParser;
import com.lanvebex.cv.query.expand.parsing.wrap.WrapParser;
import com.lanvebex.cv.query.expand.query_param.view.CameraParam;
import com.lanvebex.cv.query.expand.query_param.view.ViewQueryParam;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

public final class ViewParser implements ExpandParsingConstant {

	/**
	 * Camera values are stored as the raw strings or string lists from the JSON, with no numeric
	 * conversion; an unknown key returns false and leaves the parser untouched.
	 */
	private static boolean parseCameraParam(final JsonParser parser, final CameraParam param, final String key) throws ParsingException {
		switch (key) {
		case "screen_width_px":
			param.lengthXScreen = JSONUtils.parseString(parser, "screen_width_px");
			return true;
		case "screen_height_px":
			param.lengthYScreen = JSONUtils.parseString(parser, "screen_height_px");
			return true;
		case "eye_position":
			param.eyePosition = JSONUtils.parseListString(parser, "eye_position");
			return true;
		case "sight":
			param.sight = JSONUtils.parseListString(parser, "sight");
			return true;
		case "up":
			param.up = JSONUtils.parseListString(parser, "up");
			return true;
		case "angle":
			param.angle = JSONUtils.parseString(parser, "angle");
			return true;
		case "zoom":
			param.zoom = JSONUtils.parseString(parser, "zoom");
			return true;
		default:
			return false;
		}
	}

	public static boolean parseView(final JsonParser parser, final ViewQueryParam param, final String key) throws ParsingException {
		// Expand3D keys win over everything below, so a key known to both that parser and the
		// camera parser goes to expand3d.
		if (Expand3DParser.parseExpand3D(parser, param, key)) {
			return true;
		}

		switch (key) {
		case "pass":
			try {
				// The value is read as a string and converted to an int, e.g. "3" becomes 3. A
				// non-numeric value such as "abc" raises NumberFormatException, which is rewrapped
				// as ParsingException.
				param.setPass(Integer.parseInt(JSONUtils.parseString(parser, "pass")));
			} catch (final NumberFormatException e) {
				throw new ParsingException(e);
			}
			return true;
		default:
			if (parseCameraParam(parser, param.cameraParam, key)) {
				return true;
			}
			return false;
		}
	}

	private static final class ParseViewObjectJSONQuery implements ExpandParserUtils.ParseJSONQuery {
		private final ViewQueryParam param;

		ParseViewObjectJSONQuery(final ViewQueryParam param) {
			this.param = param;
		}

		@Override
		public boolean run(final JsonParser parser, final String key) throws ParsingException {
			// Returns true only when no handler accepted the key, the inverse of the helpers'
			// results. ViewQueryParam is passed where WrapQueryParam is expected, so wrap options
			// apply to views too.
			return !parseView(parser, param, key) && !WrapParser.parseWrapOption(parser, param, key)
					&& !ExpandSelectParser.parseSelect(parser, param.select, param.misc, key);
		}
	}

	/**
	 * Parse the json query for a view endpoint.
	 *
	 * @param parser,           the content of the request.
	 * @return object for internal backend request.
	 * @throws InvalidQueryParameterException when the request parameters are incorrect.
	 * @throws JsonParsingException,  exception when parsing the JSON request.
	 * @throws ParsingException,      exception during parsing.
	 */
	public static ViewQueryParam parseViewJSONQuery(final JsonParser parser) throws InvalidQueryParameterException, JsonParsingException, ParsingException {
		final ViewQueryParam param = new ViewQueryParam();

		// The handler is driven key by key by the shared parsing loop in ExpandParserUtils.
		ExpandParserUtils.parseJSONQuery(parser, new ParseViewObjectJSONQuery(param));

		return param;
	}
}
