/*
 * Entry point for parsing an expand JSON query. parseExpandJSONQuery creates an empty
 * ExpandQueryParam and passes ExpandParserUtils.parseJSONQuery a callback that is invoked with
 * each key name. The callback offers the key to parser groups in a fixed order: attrgraph keys,
 * attrgraph options, filter keys in ExpandFilterParser, then select keys in ExpandSelectParser.
 * The first group that returns true has consumed the value and stops the search.
 */
package com.lanvebex.cv.query.expand.parsing.expand;

import com.lanvebex.cv.query.expand.parsing.ExpandParserUtils;
import com.lanvebex.cv.query.expand.parsing.ExpandParsingConstant;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphParam;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

public final class ExpandParser implements ExpandParsingConstant {

	/**
	 * Reads the two boolean options; any other key returns false and leaves its value unread.
	 */
	public static boolean parseAttrgraphOption(JsonParser parser, ExpandAttrgraphOption option, String name) throws ParsingException {
		switch (name) {
		case "riipath":
			option.riipath = JSONUtils.parseBool(parser, "riipath");
			return true;
		case "ignoreInvalid":
			option.ignoreInvalid = JSONUtils.parseBool(parser, "ignoreInvalid");
			return true;
		default:
			return false;
		}
	}

	public static boolean parseAttrgraph(JsonParser parser, ExpandAttrgraphParam param, String name) throws ParsingException {
		// The helper is built once per key; its stripped key drives the switch and its queryType
		// is stored with the three iterative_filter_query values.
		ExpandParserUtils.ParseQueryHelper helper = new ExpandParserUtils.ParseQueryHelper(name);
		switch (helper.parserStringWithoutQueryPrefix) {
		case "root_physicalid":
			param.setRootPhysicalID(JSONUtils.parseString(parser, "root_physicalid"));
			return true;
		case "multi_root_physicalid":
			param.setMultiRootPhysicalID(JSONUtils.parseListString(parser, "multi_root_physicalid"));
			return true;
		case "root_path_physicalid":
			param.setRootPathPhysicalID(JSONUtils.parseListListString(parser, "root_path_physicalid"));
			return true;
		case "multi_root_path_physicalid":
			// sets the same value as root_path_physicalid,
			// so if both parameters are set in the request, the one parsed last wins
			param.setRootPathPhysicalID(JSONUtils.parseListListString(parser, "multi_root_path_physicalid"));
			return true;
		case "overloaded_minor_physicalid":
			param.setOverloadedMinorPhyisicalID(JSONUtils.parseListString(parser, "overloaded_minor_physicalid"));
			return true;
		case "config_filter":
			param.setConfigFilter(JSONUtils.parseString(parser, "config_filter"));
			return true;
		case "config_filter_id":
			// The value is read by ExpandParserUtils.getPhysicalIdFromConfigFilterId directly from
			// the parser instead of through a JSONUtils call.
			param.setConfigFilterId(ExpandParserUtils.getPhysicalIdFromConfigFilterId(parser));
			return true;
		case "expand_iter":
			// The integer is stored as text, so 3 becomes "3".
			param.setExpandIter(Integer.toString(JSONUtils.parseInteger(parser, "expand_iter")));
			return true;
		case "iterative_filter_query":
			param.setIterativeFilterQuery(helper.queryType, JSONUtils.parseString(parser, "iterative_filter_query"));
			return true;
		case "iterative_filter_query_bo":
			param.setIterativeFilterQueryBo(helper.queryType, JSONUtils.parseString(parser, "iterative_filter_query_bo"));
			return true;
		case "iterative_filter_query_rel":
			param.setIterativeFilterQueryRel(helper.queryType, JSONUtils.parseString(parser, "iterative_filter_query_rel"));
			return true;
		case "type_filter_bo":
			param.setTypeFilterBo(JSONUtils.parseListString(parser, "type_filter_bo"));
			return true;
		case "type_filter_rel":
			param.setTypeFilterRel(JSONUtils.parseListString(parser, "type_filter_rel"));
			return true;
		case "no_type_filter_bo":
			param.setNoTypeFilterBo(JSONUtils.parseListString(parser, "no_type_filter_bo"));
			return true;
		case "no_type_filter_rel":
			param.setNoTypeFilterRel(JSONUtils.parseListString(parser, "no_type_filter_rel"));
			return true;
		default:
			return false;
		}
	}

	public static boolean parseExpand(JsonParser parser, ExpandQueryParam param, String name) throws ParsingException {
		// Order matters: a key accepted by an earlier group is never offered to a later one.
		if (ExpandParser.parseAttrgraph(parser, param.attrgraphParam, name)) {
			return true;
		}
		if (ExpandParser.parseAttrgraphOption(parser, param.attrgraphParam.option, name)) {
			return true;
		}
		if (ExpandFilterParser.parseFilter(parser, param, name)) {
			return true;
		}
		return false;
	}

	/**
	 * Functional class for expand parsing.
	 */
	public static final class ParseExpandObjectJSONQuery implements ExpandParserUtils.ParseJSONQuery {

		private final ExpandQueryParam param;

		public ParseExpandObjectJSONQuery(ExpandQueryParam param) {
			this.param = param;
		}

		@Override
		public boolean run(JsonParser parser, String name) throws ParsingException {
			// && short-circuits, so parseSelect runs only when parseExpand returned false; the
			// method returns true only when neither recognized the key.
			return !ExpandParser.parseExpand(parser, param, name) &&
				   !ExpandSelectParser.parseSelect(parser, param.select, param.misc, name);
		}
	};

	/**
	 * Parse json to expand query param.
	 *
	 * @param parser the JSON parser positioned on the query
	 * @return the parsed expand query param
	 * @throws JsonParsingException
	 * @throws ParsingException
	 */
	public static ExpandQueryParam parseExpandJSONQuery(JsonParser parser) throws JsonParsingException, ParsingException {
		// A new param is created for each call, so nothing carries over between queries.
		ExpandQueryParam param = new ExpandQueryParam();
		ExpandParserUtils.parseJSONQuery(parser, new ParseExpandObjectJSONQuery(param));
		return param;
	}
}
