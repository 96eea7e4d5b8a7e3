/*
 * Reads the filter-related keys of an expand request from a streaming JSON parser and stores them
 * in an ExpandQueryParam. parseFilter switches on the key name that the caller has already read.
 * For the array-valued keys it requires a START_ARRAY event, then for each element creates a fresh
 * nested parser object and hands it to JSONUtils.parseObject, which calls back parse for that
 * element's keys. Once an element is finished, its collected values are copied into the matching
 * container on param. parseFilter returns false for keys it does not handle, so the caller can
 * offer the key to other parsers.
 */
package com.lanvebex.cv.query.expand.parsing.expand;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.expand.parsing.ExpandParserUtils;
import com.lanvebex.cv.query.expand.parsing.ExpandParsingConstant;
import com.lanvebex.cv.query.expand.query_param.FindInContextParamContainer;
import com.lanvebex.cv.query.expand.query_param.SequenceFilterParam;
import com.lanvebex.cv.query.expand.query_param.SequenceFilterParamContainer;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public final class ExpandFilterParser extends ExpandParserUtils implements ExpandParsingConstant {

	private static final Logger logger = Log.logger(ExpandFilterParser.class);

	/**
	 * Collects one element of the find_path_filter array. A key that is absent leaves its field
	 * null, and that null is passed on as is.
	 */
	private static class ParserFindPathFilter implements JSONUtils.ParserObject {
		private List<String> find_path_filter_option;
		private List<List<String>> find_path_filter_path_physicalid;

		public ParserFindPathFilter() {

		}

		@Override
		public void parse(JsonParser parser, String parentName) throws ParsingException {
			// The current event is expected to be a key name, so getString returns the key and the
			// value is read by the JSONUtils call in the matching case.
			String name = parser.getString();
			switch (name) {
			case "option":
				find_path_filter_option = JSONUtils.parseListString(parser, parentName + "_option");
				break;
			case "path_physicalid":
				find_path_filter_path_physicalid = JSONUtils.parseListListString(parser, parentName + "_path_physicalid");
				break;
			default:
				logger.debug("Json Parsing {}, unknown parameter: {}", parentName, name);
				break;
			}
		}

		/**
		 * Called only after the whole element has been parsed, so a key repeated inside one
		 * element contributes only its last value.
		 */
		public void addFindPathFilter(ExpandQueryParam param) {
			param.addFindPathFilter(find_path_filter_option, find_path_filter_path_physicalid);
		}
	}

	/**
	 * Collects one find_in_context element; mode stays NONE when the element has no mode key.
	 */
	private static class ParserFindContext implements JSONUtils.ParserObject {
		private QueryType queryType;
		private String query;
		private FindInContextParamContainer.FiCMode mode = FindInContextParamContainer.FiCMode.NONE;

		public ParserFindContext() {

		}

		@Override
		public void parse(JsonParser parser, String parentName) throws ParsingException {
			String name = parser.getString();
			// ParseQueryHelper supplies both the key used by the switch and the query type that is
			// stored alongside the query text.
			ParseQueryHelper queryHelper = new ParseQueryHelper(name);
			switch (queryHelper.parserStringWithoutQueryPrefix) {
			case "query":
				queryType = queryHelper.queryType;
				query = JSONUtils.parseString(parser, "find_in_context_query");
				break;
			case "mode":
				try {
					// Upper-casing with Locale.ROOT makes "none" match NONE whatever the default
					// locale is; a name that matches no constant makes valueOf throw
					// IllegalArgumentException, which is turned into a ParsingException.
					mode = FindInContextParamContainer.FiCMode.valueOf(JSONUtils.parseString(parser, "find_in_context_mode").toUpperCase(Locale.ROOT));
				} catch (IllegalArgumentException e) {
					throw new ParsingException("Invalid FindInContext mode parameter, " + e.getMessage());
				}
				break;
			default:
				logger.debug("Json Parsing {}, unknown parameter: {}", parentName, name);
				break;
			}
		}

		public void addFindContext(FindInContextParamContainer param) {
			param.add(queryType, query, mode);
		}
	}

	/**
	 * Collects one element of a sequence filter's definition array; each element gets its own
	 * instance and therefore its own SequenceFilterDefinition.
	 */
	private static class ParserSequenceFilterDefinition implements JSONUtils.ParserObject {

		public final static class SequenceFilterDefinition {
			List<String> typeBo;
			List<String> typeRel;
			String queryDef;
			QueryType queryType;
		}

		private final SequenceFilterDefinition definition = new SequenceFilterDefinition();

		public ParserSequenceFilterDefinition() {

		}

		@Override
		public void parse(JsonParser parser, String parentName) throws ParsingException {
			String name = parser.getString();
			final ParseQueryHelper queryHelper = new ParseQueryHelper(name);
			switch (queryHelper.parserStringWithoutQueryPrefix) {
			case "type_filter_bo":
				definition.typeBo = JSONUtils.parseListString(parser, parentName + "_type_filter_bo");
				break;
			case "type_filter_rel":
				definition.typeRel = JSONUtils.parseListString(parser, parentName + "_type_filter_rel");
				break;
			case "query":
				// note: if there are several query parameters, the query type of the second
				// overwrites the first
				definition.queryDef = JSONUtils.parseString(parser, "query");
				definition.queryType = queryHelper.queryType;
				break;
			default:
				logger.debug("Json Parsing {}, unknown parameter: {}", parentName, name);
				break;
			}
		}

		public SequenceFilterDefinition getDefinition() {
			return definition;
		}
	}

	/**
	 * Collects one sequence_filter element: an option list plus the definitions parsed from its
	 * nested definition array, kept in array order.
	 */
	private static class ParserSequenceFilter implements JSONUtils.ParserObject {

		private List<String> sequence_filter_option;
		private final List<ParserSequenceFilterDefinition.SequenceFilterDefinition> filter_definition = new ArrayList<>();

		public ParserSequenceFilter() {

		}

		@Override
		public void parse(JsonParser parser, String parentName) throws ParsingException {
			String name = parser.getString();
			switch (name) {
			case "option":
				sequence_filter_option = JSONUtils.parseListString(parser, parentName + "_option");
				break;
			case "definition":
				// The definition value must be an array, otherwise a ParsingException is thrown;
				// each event other than END_ARRAY starts one definition object.
				if (parser.next() == JsonParser.Event.START_ARRAY) {
					while (parser.hasNext()) {
						JsonParser.Event event = parser.next();
						if (event == JsonParser.Event.END_ARRAY) break;
						ParserSequenceFilterDefinition parserObject = new ParserSequenceFilterDefinition();
						JSONUtils.parseObject(parser, parentName + "_definition", parserObject, event);
						filter_definition.add(parserObject.getDefinition());
					}
				} else {
					throw new ParsingException(parentName + "_definition is not an array");
				}
				break;
			default:
				logger.debug("Json Parsing {}, unknown parameter: {}", parentName, name);
				break;
			}
		}

		/**
		 * Creates one SequenceFilterParam per sequence_filter element and then adds every
		 * collected definition to it in array order; with no definition key the loop adds nothing.
		 */
		public void addSequenceFilter(SequenceFilterParamContainer param) {
			SequenceFilterParam sequenceParam = param.addSequenceFilter(sequence_filter_option);
			for (ParserSequenceFilterDefinition.SequenceFilterDefinition definition : filter_definition) {
				sequenceParam.addDefinition(definition.typeBo, definition.typeRel, definition.queryDef, definition.queryType);
			}
		}
	}

	public static boolean parseFilter(JsonParser parser, ExpandQueryParam param, String name) throws ParsingException {
		switch (name) {
		case "find_path_filter":
			// Each array element is parsed and applied at once, so elements are added to param in
			// the order they appear; a non-array value throws.
			if (parser.next() == JsonParser.Event.START_ARRAY) {
				while (parser.hasNext()) {
					JsonParser.Event event = parser.next();
					if (event == JsonParser.Event.END_ARRAY) break;
					ParserFindPathFilter parserObject = new ParserFindPathFilter();
					JSONUtils.parseObject(parser, "find_path_filter", parserObject, event);
					parserObject.addFindPathFilter(param);
				}
			} else {
				throw new ParsingException("find_path_filter is not an array");
			}
			return true;
		case "find_in_context":
			if (parser.next() == JsonParser.Event.START_ARRAY) {
				while (parser.hasNext()) {
					JsonParser.Event event = parser.next();
					if (event == JsonParser.Event.END_ARRAY) break;
					ParserFindContext parserObject = new ParserFindContext();
					JSONUtils.parseObject(parser, "find_in_context", parserObject, event);
					parserObject.addFindContext(param.findContextParam);
				}
			} else {
				throw new ParsingException("find_in_context is not an array");
			}
			return true;
		case "find_in_context_physicalid": {
			// The physical ids are turned into a root query by Helper.buildHelperGenericRootQuery
			// with every other argument null, and its type and text are registered as a
			// find_in_context entry with mode NONE.
			List<String> physicalID = JSONUtils.parseListString(parser, "find_in_context_physicalid");
			SingleQuery query = new SingleQuery("find_in_context_query");
			Helper.buildHelperGenericRootQuery(query, null, physicalID, null, null);
			param.findContextParam.add(query.getType(), query.getQuery(), FindInContextParamContainer.FiCMode.NONE);
			return true;
		}
		case "sequence_filter":
			if (parser.next() == JsonParser.Event.START_ARRAY) {
				while (parser.hasNext()) {
					JsonParser.Event event = parser.next();
					if (event == JsonParser.Event.END_ARRAY) break;
					ParserSequenceFilter parserObject = new ParserSequenceFilter();
					JSONUtils.parseObject(parser, "sequence_filter", parserObject, event);
					parserObject.addSequenceFilter(param.sequenceFilterParam);
				}
			} else {
				throw new ParsingException("sequence_filter is not an array");
			}
			return true;
		case "cut_path":
			// The cut_path key is stored in cut_path_depth.
			param.misc.cut_path_depth = JSONUtils.parseInteger(parser, "cut_path");
			return true;
		case "cut_path_after_root_depth":
			param.misc.cut_path_after_root_depth = JSONUtils.parseInteger(parser, "cut_path_after_root_depth");
			return true;
		// The value is not read here, so the parser is still positioned for whichever parser the
		// caller tries next.
		default:
			return false;
		}
	}
}
