/*
 * Parses wrap requests into a WrapQueryParam and provides the wrap option handlers that the view
 * and multiexpand parsers reuse. Options may appear flat at the top level or inside an "option"
 * object. Either way, each key goes through the attrgraph, 3D and wrap-specific option parsers in
 * that order.
 */
package com.lanvebex.cv.query.expand.parsing.wrap;

import com.lanvebex.cv.query.expand.parsing.ExpandParserUtils;
import com.lanvebex.cv.query.expand.parsing.ExpandParsingConstant;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandParser;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandSelectParser;
import com.lanvebex.cv.query.expand.parsing.expand3d.Expand3DParser;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

public final class WrapParser implements ExpandParsingConstant {

	/**
	 * Only "density" (kept as a string) and "zfighting" (a boolean) are wrap-specific; any other
	 * key returns false.
	 */
	private static boolean parseWrapOption(final JsonParser parser, final WrapAttrgraphOption option, final String key) throws ParsingException {
		switch (key) {
		case "density":
			option.density = JSONUtils.parseString(parser, "density");
			return true;
		case "zfighting":
			option.zfighting = JSONUtils.parseBool(parser, "zfighting");
			return true;
		default:
			return false;
		}
	}

	/**
	 * Handler for members of the "option" object. Because param is a WrapQueryParam, the call
	 * resolves to the public overload, so every option kind is accepted there.
	 */
	public static final class ParseWrapOption implements JSONUtils.ParserObject {
		private final WrapQueryParam param;

		public ParseWrapOption(final WrapQueryParam param) {
			this.param = param;
		}

		@Override
		public void parse(final JsonParser parser, final String name) throws ParsingException {
			final String key = parser.getString();

			// The boolean result is discarded, so unknown keys inside "option" are silently
			// ignored.
			parseWrapOption(parser, param, key);
		}
	}

	public static boolean parseWrapOption(final JsonParser parser, final WrapQueryParam param, final String key) throws ParsingException {
		// The whole nested object is consumed here; the name passed for nested parsing becomes
		// "option_option".
		if ("option".equals(key)) {
			final ParseWrapOption option = new ParseWrapOption(param);
			JSONUtils.parseObject(parser, key + "_option", option);
			return true;
		}

		// Short-circuit order means the first parser that recognises a key consumes its value, and
		// the later ones never see it.
		if (ExpandParser.parseAttrgraphOption(parser, param.attrgraphParam.option, key)
				|| Expand3DParser.parseAttrgraph3DOption(parser, param.getOption3D(), key)
				|| parseWrapOption(parser, param.getOptionWrap(), key)) {
			return true;
		}

		return false;
	}

	public static final class ParseWrapObjectJSONQuery implements ExpandParserUtils.ParseJSONQuery {
		private final WrapQueryParam param;

		public ParseWrapObjectJSONQuery(final WrapQueryParam param) {
			this.param = param;
		}

		@Override
		public boolean run(final JsonParser parser, final String key) throws ParsingException {
			// Same inverted contract as the view handler: true means the key was not recognised by
			// any of the three parsers.
			return !Expand3DParser.parseExpand3D(parser, param, key) && !parseWrapOption(parser, param, key)
					&& !ExpandSelectParser.parseSelect(parser, param.select, param.misc, key);
		}
	}

	/**
	 * Parse the json query for a wrap endpoint.
	 *
	 * @param parser,           the content of the request.
	 * @return object for internal backend request.
	 * @throws JsonParsingException,  exception when parsing the JSON request.
	 * @throws ParsingException,      exception during parsing.
	 */
	public static WrapQueryParam parseWrapJSONQuery(final JsonParser parser) throws JsonParsingException, ParsingException {
		final WrapQueryParam param = new WrapQueryParam();

		// The param starts in its default state, and only keys present in the request change it.
		ExpandParserUtils.parseJSONQuery(parser, new ParseWrapObjectJSONQuery(param));

		return param;
	}

}
