/*
 * Turns JSON query text into parameter objects for expand, expand3d, wrap, view and multiexpand
 * queries by reading javax.json JsonParser events one at a time. Each public entry point creates
 * an empty param object, opens a parser and passes it to parseJSONQuery together with a
 * ParseJSONQuery strategy for that query kind. The strategy tries key handlers in a fixed order.
 * Each handler returns true when it recognised the key and read its value, and false when it read
 * nothing, so the next handler can try the same key. Query kinds build on each other: expand3d
 * adds to expand, wrap adds to expand3d, and view adds to wrap. Arrays of objects, such as
 * find_path_filter, sequence_filter, volume_filter trees and the multiexpand union, go to small
 * per-element parser classes that collect fields and then push them into the param object.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.expand.query_param.FindInContextParamContainer;
import com.lanvebex.cv.query.expand.query_param.SequenceFilterParam;
import com.lanvebex.cv.query.expand.query_param.SequenceFilterParamContainer;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphParam;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandMiscParam;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandSelectParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam;
import com.lanvebex.cv.query.expand.query_param.multiexpand.MultiExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.view.CameraParam;
import com.lanvebex.cv.query.expand.query_param.view.ViewQueryParam;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParser.Event;
import javax.json.stream.JsonParsingException;

/**
 * The constants double as JSON key names and as switch case labels, so they must stay compile-time
 * String constants; changing a value changes the accepted JSON key.
 */
public final class ExpandJSONQuery {
	// Common Attrgraph param
	public static final String label = "label";
	public static final String riipath = "riipath";
	public static final String ignoreInvalid = "ignoreInvalid";
	// Expand3D / Compute3D / Wrap
	public static final String boundingbox = "boundingbox";
	//Attrgraph
	public static final String cut_path = "cut_path";
	public static final String root_query = "root_query";
	public static final String root_physicalid = "root_physicalid";
	public static final String root_path_physicalid = "root_path_physicalid";
	public static final String multi_root_physicalid = "multi_root_physicalid";
	public static final String multi_root_path_physicalid = "multi_root_path_physicalid";
	public static final String overloaded_minor_physicalid = "overloaded_minor_physicalid";
	public static final String config_filter = "config_filter";
	public static final String expand_iter = "expand_iter";
	public static final String iterative_filter_query = "iterative_filter_query";
	public static final String iterative_filter_query_bo = "iterative_filter_query_bo";
	public static final String iterative_filter_query_rel = "iterative_filter_query_rel";
	public static final String select_bo = "select_bo";
	public static final String select_rel = "select_rel";
	public static final String select_ds6w_facet = "select_ds6w_facet";
	public static final String compute_select_bo = "compute_select_bo";
	public static final String find_path_filter  = "find_path_filter";
	public static final String find_in_context  = "find_in_context";
	public static final String find_in_context_physicalid  = "find_in_context_physicalid";
	public static final String sequence_filter = "sequence_filter";
	public static final String definition = "definition";
	public static final String type = "type";
	public static final String query = "query";
	public static final String max_count_path = "max_count_path";
	public static final String path_physicalid = "path_physicalid";

	public static final String type_filter_bo = "type_filter_bo";
	public static final String type_filter_rel = "type_filter_rel";
	public static final String no_type_filter_bo = "no_type_filter_bo";
	public static final String no_type_filter_rel = "no_type_filter_rel";
	// Expand3D
	public static final String volume = "volume_filter";
	public static final String and = "and";
	public static final String or = "or";
	public static final String box = "box";
	public static final String sphere = "sphere";
	public static final String shape = "shape";
	public static final String ray = "ray";
	public static final String assemblyshape = "assemblyshape";
	public static final String intersectionMode = "intersection_mode";
	public static final String transformationMatrix = "transformation_matrix";
	// Expand3D / Compute3D / Wrap BOX FILTER
	public static final String cornerMin = "corner_min";
	public static final String cornerMax = "corner_max";
	// Expand3D / Compute3D / Wrap SPHERE FILTER
	public static final String center = "center";
	public static final String radius = "radius";
	// Expand3D / Compute3D / Wrap RAY FILTER
	public static final String option = "option";
	public static final String origin = "origin";
	public static final String direction = "direction";
	// Expand3D / Compute3D / Wrap SHAPE FILTER
	public static final String physicalid = "physicalid";
	public static final String distance = "distance";
	public static final String maybe3d = "maybe3d";
	public static final String inverted = "inverted";
// Wrap
	public static final String density = "density";
	public static final String zfighting = "zfighting";
// View	
	public static final String pass = "pass";
	public static final String screen_width_px = "screen_width_px";
	public static final String screen_height_px = "screen_height_px";
	public static final String eye_position = "eye_position";
	public static final String sight = "sight";
	public static final String up = "up";
	public static final String angle = "angle";
	public static final String zoom = "zoom";

	public static final String union = "union";
	public static final String expand = "expand";
	public static final String expand3d = "expand3d";
	public static final String wrap = "wrap";

	/**
	 * Strips an optional query-language prefix from a key before it is matched. The UQL prefix is
	 * tested before the ELLQL prefix and the first match wins. With no prefix, queryType stays
	 * null and the key is used unchanged. Example: a key made of the UQL prefix followed by
	 * iterative_filter_query is matched as iterative_filter_query, and the setter receives
	 * QueryType.UQL.
	 */
	private static final class ParseQueryHelper {
		QueryType queryType = null;
		/**
		 * Holds the key with its prefix removed, or the whole key when no known prefix was found;
		 * callers switch on this value.
		 */
		String parserStringWithoutQueryPrefix;

		ParseQueryHelper(String parserString) {
			this.parserStringWithoutQueryPrefix = parserString;
			if (parserString.startsWith(QueryType.UQL.getPrefix())) {
				queryType = QueryType.UQL;
				this.parserStringWithoutQueryPrefix = parserString.substring(queryType.getPrefix().length());
			} else if (parserString.startsWith(QueryType.ELLQL.getPrefix())) {
				queryType = QueryType.ELLQL;
				this.parserStringWithoutQueryPrefix = parserString.substring(queryType.getPrefix().length());
			}
		}
	}

	/**
	 * Shared handler contract: on a match the value is read from jp and true is returned. On a
	 * miss, jp is left untouched and false is returned, so the caller can hand the same key to
	 * another handler.
	 */
	private static boolean parseAttrgraphOption(JsonParser jp, ExpandAttrgraphOption a, String name) throws ParsingException {
		switch (name) {
		case riipath: a.riipath = JSONUtils.parseBool(jp, riipath); break;
		case ignoreInvalid: a.ignoreInvalid = JSONUtils.parseBool(jp, ignoreInvalid); break;
		default: return false;
		}
		return true;
	}

	/**
	 * Only boundingbox is accepted here, stored as the getbbox flag of the 3D option.
	 */
	private static boolean parseAttrgraph3DOption(JsonParser jp, Expand3DAttrgraphOption a, String name) throws ParsingException {
		switch (name) {
		case boundingbox: a.getbbox = JSONUtils.parseBool(jp, boundingbox); break;
		default: return false;
		}
		return true;
	}

	/**
	 * Handles the two wrap-only options: density is kept as a string and zfighting as a boolean.
	 */
	private static boolean parseWrapOption(JsonParser jp, WrapAttrgraphOption a, String name) throws ParsingException {
		switch (name) {
		case density: a.density = JSONUtils.parseString(jp, density); break;
		case zfighting: a.zfighting = JSONUtils.parseBool(jp, zfighting); break;
		default: return false;
		}
		return true;
	}

	/**
	 * The key is matched after any query-language prefix is removed, but the label given to
	 * JSONUtils is always the bare constant. The detected query type reaches only the three
	 * iterative filter setters. For any other key a prefix is removed and then not used, so the
	 * prefixed form of config_filter is accepted as config_filter.
	 */
	private static boolean parseAttrgraph(JsonParser jp, ExpandAttrgraphParam a, String parser) throws ParsingException {
		ParseQueryHelper p = new ParseQueryHelper(parser);
		switch (p.parserStringWithoutQueryPrefix) {
		case root_physicalid: a.setRootPhysicalID(JSONUtils.parseString(jp, root_physicalid)); break;
		case root_path_physicalid: a.setRootPathPhysicalID(JSONUtils.parseListListString(jp, root_path_physicalid)); break;
		case multi_root_physicalid: a.setMultiRootPhysicalID(JSONUtils.parseListString(jp, multi_root_physicalid)); break;
		case multi_root_path_physicalid: a.setRootPathPhysicalID(JSONUtils.parseListListString(jp, multi_root_path_physicalid)); break;
		case overloaded_minor_physicalid: a.setOverloadedMinorPhyisicalID(JSONUtils.parseListString(jp, overloaded_minor_physicalid)); break;
		case config_filter: a.setConfigFilter(JSONUtils.parseString(jp, config_filter)); break;
		case expand_iter: a.setExpandIter(JSONUtils.parseString(jp, expand_iter)); break;
		case iterative_filter_query: a.setIterativeFilterQuery(p.queryType, JSONUtils.parseString(jp, iterative_filter_query)); break;
		case iterative_filter_query_bo: a.setIterativeFilterQueryBo(p.queryType, JSONUtils.parseString(jp, iterative_filter_query_bo)); break;
		case iterative_filter_query_rel: a.setIterativeFilterQueryRel(p.queryType, JSONUtils.parseString(jp, iterative_filter_query_rel)); break;
		case type_filter_bo: a.setTypeFilterBo(JSONUtils.parseListString(jp, type_filter_bo)); break;
		case type_filter_rel: a.setTypeFilterRel(JSONUtils.parseListString(jp, type_filter_rel)); break;
		case no_type_filter_bo: a.setNoTypeFilterBo(JSONUtils.parseListString(jp, no_type_filter_bo)); break;
		case no_type_filter_rel: a.setNoTypeFilterRel(JSONUtils.parseListString(jp, no_type_filter_rel)); break;
		default: return false;
		}
		return true;
	}

	/**
	 * Unlike parseAttrgraph, no prefix is removed here, so keys must match exactly. Select lists
	 * go into a, while cut_path, label and max_count_path go into the misc object m.
	 */
	private static boolean parseSelect(JsonParser jp, ExpandSelectParam a, ExpandMiscParam m, String parser) throws ParsingException {
		switch (parser) {
		case select_bo: a.selectBo = JSONUtils.parseListString(jp, select_bo); break;
		case select_rel: a.selectRel = JSONUtils.parseListString(jp, select_rel); break;
		case select_ds6w_facet: a.selectDs6wFacet = JSONUtils.parseListString(jp, select_ds6w_facet); break;
		case compute_select_bo:	a.computeSelectBo = JSONUtils.parseListString(jp, compute_select_bo); break;
		// This key is a literal rather than a class constant. Reading its value is left to
		// SearchQueryParamParser.parseUnit, which fills a.predicateUnit.
		case "select_unit":
			SearchQueryParamParser.parseUnit(a.predicateUnit, jp);
			break;
		// cut_path is read as an integer, unlike max_count_path below, which is read as a string
		// and converted.
		case cut_path: m.cut_path_depth = JSONUtils.parseInteger(jp, cut_path); break;
		case label: m.setLabel(JSONUtils.parseString(jp, label)); break;
		// The value is read as a string and converted with Long.valueOf, which throws
		// NumberFormatException on non-numeric text. That exception becomes a ParsingException.
		case max_count_path:
			try {
				m.setMaxCountPath(Long.valueOf(JSONUtils.parseString(jp, max_count_path)));
			} catch (NumberFormatException ex) {
				throw new ParsingException(ex);
			}
			break;
		default: return false;
		}
		return true;
	}

	/**
	 * Parses one object of the find_path_filter array. Its option and path_physicalid values are
	 * kept until addFindPathFilter passes them both in a single call. A key that does not appear
	 * leaves its field null.
	 */
	private static class ParserFindPathFilter extends JSONUtils.ParserObject {
		private List<String> find_path_filter_option;
		private List<List<String>> find_path_filter_path_physicalid;

		public ParserFindPathFilter() {}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			// parse is called once for each key of the element object, so getString returns that
			// key's name.
			String name = jp.getString();
			switch (name) {
			// The label is built from the caller's name. With parser set to find_path_filter, as
			// parseFilter passes, the label becomes find_path_filter_option.
			case option: find_path_filter_option = JSONUtils.parseListString(jp, parser + '_' + option); break;
			case path_physicalid: find_path_filter_path_physicalid = JSONUtils.parseListListString(jp, parser + '_' + path_physicalid); break;
			// An unknown key is only logged here; this method does not read its value.
			default:
				Log.logger.debug("Json Parsing {}, unknown parameter: {}", parser, name);
			}
		}

		/**
		 * Called by parseFilter right after each element object has been read completely. Either
		 * argument is null when its key was absent.
		 */
		public void addFindPathFilter(final ExpandQueryParam param) {
			param.addFindPathFilter(find_path_filter_option, find_path_filter_path_physicalid);
		}
	}

	/**
	 * Parses one object of the find_in_context array. The only key is query, which may carry a
	 * query-language prefix; the detected QueryType is stored with the text, or null when there is
	 * no prefix.
	 */
	private static class ParserFindContext extends JSONUtils.ParserObject {
		private QueryType queryType;
		private String queryText;

		public ParserFindContext() {}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			String name = jp.getString();
			ParseQueryHelper p = new ParseQueryHelper(name);
			switch (p.parserStringWithoutQueryPrefix) {
			case query:
				queryType = p.queryType;
				// The label is always find_in_context_query, whatever parser name was passed in.
				queryText = JSONUtils.parseString(jp, "find_in_context_" + query);
				break;
			default:
				Log.logger.debug("Json Parsing {}, unknown parameter: {}", parser, name);
			}
		}

		/**
		 * If the element had no query key, both values passed to the container are null.
		 */
		public void addFindContext(final FindInContextParamContainer paramContainer) {
			paramContainer.add(queryType, queryText);
		}
	}

	/**
	 * Collects one object of a sequence filter's definition array: two type lists plus an optional
	 * query with its language.
	 */
	private static class ParserSequenceFilterDefinition extends JSONUtils.ParserObject {
		public static final class SequenceFilterDefinition {
			List<String> typeBo;
			List<String> typeRel;
			String queryDef;
			QueryType queryType;
		}

		/**
		 * getDefinition returns this same instance, so every array element needs its own parser,
		 * as ParserSequenceFilter creates at each loop pass.
		 */
		private final SequenceFilterDefinition sequenceFilterDefinition = new SequenceFilterDefinition();

		public ParserSequenceFilterDefinition() {}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			String name = jp.getString();
			ParseQueryHelper p = new ParseQueryHelper(name);
			switch (p.parserStringWithoutQueryPrefix) {
			case type_filter_bo: sequenceFilterDefinition.typeBo = JSONUtils.parseListString(jp, parser + '_' + type_filter_bo); break;
			case type_filter_rel: sequenceFilterDefinition.typeRel = JSONUtils.parseListString(jp, parser + '_' + type_filter_rel); break;
			case query:
				// This label is the bare key query, while the type filter labels above are
				// prefixed with the parser name.
				sequenceFilterDefinition.queryDef = JSONUtils.parseString(jp, query);
				sequenceFilterDefinition.queryType = p.queryType;
				break;
			default:
				Log.logger.debug("Json Parsing {}, unknown parameter: {}", parser, name);
			}
		}

		public SequenceFilterDefinition getDefinition() {
			return sequenceFilterDefinition;
		}
	}

	/**
	 * Parses one object of the sequence_filter array. It reads an option list and a definition
	 * array, and each definition element is parsed by a new ParserSequenceFilterDefinition and
	 * kept in order.
	 */
	private static class ParserSequenceFilter extends JSONUtils.ParserObject {
		private List<String> sequence_filter_option;
		private final List<ParserSequenceFilterDefinition.SequenceFilterDefinition> filter_definition = new ArrayList<>();

		public ParserSequenceFilter() {}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			String name = jp.getString();
			switch (name) {
			case option: sequence_filter_option = JSONUtils.parseListString(jp, parser + '_' + option); break;
			case ExpandJSONQuery.definition:
				// jp.next() moves from the key to its value, which must open an array;
				// "definition": {} throws. Inside the loop, END_ARRAY ends the elements, and any
				// other event is passed to parseObject as the element's first event. An empty
				// array adds no definitions.
				if (jp.next() == Event.START_ARRAY) {
					while (jp.hasNext()) {
						Event event = jp.next();
						if (event == Event.END_ARRAY) break;
						ParserSequenceFilterDefinition parserDefinition = new ParserSequenceFilterDefinition();
						JSONUtils.parseObject(jp, parser + '_' + ExpandJSONQuery.definition, parserDefinition, event);
						filter_definition.add(parserDefinition.getDefinition());
					}
				} else {
					throw new ParsingException(parser + '_' + ExpandJSONQuery.definition + " is not an array");
				}
				break;
			default:
				Log.logger.debug("Json Parsing {}, unknown parameter: {}", parser, name);
			}
		}

		/**
		 * The SequenceFilterParam is created first from the option list, then each stored
		 * definition is added to it in array order.
		 */
		public void addSequenceFilter(final SequenceFilterParamContainer paramContainer) {
			final SequenceFilterParam param = paramContainer.addSequenceFilter(sequence_filter_option);
			for (ParserSequenceFilterDefinition.SequenceFilterDefinition definition : filter_definition) {
				param.addDefinition(definition.typeBo, definition.typeRel, definition.queryDef, definition.queryType);
			}
		}
	}

	/**
	 * Handles the four filter keys. The three array keys follow one pattern: jp.next() must return
	 * START_ARRAY, or a ParsingException naming the key is thrown. A new per-element parser then
	 * reads each object, and the result is pushed into a as soon as that element is done. If a
	 * later element fails, earlier elements are already in a, but the entry points then discard a
	 * and throw.
	 */
	private static boolean parseFilter(JsonParser jp, ExpandQueryParam a, String parser) throws ParsingException {
		switch (parser) {
		case ExpandJSONQuery.find_path_filter: {
			if (jp.next() == Event.START_ARRAY) {
				while (jp.hasNext()) {
					Event event = jp.next();
					// Checked before anything else is done with the event, so an empty array []
					// ends the loop without adding anything.
					if (event == Event.END_ARRAY) break;
					ParserFindPathFilter parserPathFilter = new ParserFindPathFilter();
					JSONUtils.parseObject(jp, ExpandJSONQuery.find_path_filter, parserPathFilter, event);
					parserPathFilter.addFindPathFilter(a);
				}
			} else {
				throw new ParsingException(ExpandJSONQuery.find_path_filter + " is not an array");
			}
			break;
		}
		case ExpandJSONQuery.find_in_context: {
			if (jp.next() == Event.START_ARRAY) {
				while (jp.hasNext()) {
					Event event = jp.next();
					if (event == Event.END_ARRAY) break;
					ParserFindContext parserFindContext = new ParserFindContext();
					JSONUtils.parseObject(jp, ExpandJSONQuery.find_in_context, parserFindContext, event);
					parserFindContext.addFindContext(a.findContextParam);
				}
			} else {
				throw new ParsingException(ExpandJSONQuery.find_in_context + " is not an array");
			}
			break;
		}
		// Turns a plain list of physical ids into a query. Helper.buildHelperGenericRootQuery
		// fills single from pids, with its other inputs null, and the resulting type and query
		// text are added to findContextParam just as an explicit find_in_context entry would be.
		case ExpandJSONQuery.find_in_context_physicalid: {
			List<String> pids = JSONUtils.parseListString(jp, ExpandJSONQuery.find_in_context_physicalid);
			final QueryBuilderUtils.SingleQuery single = new QueryBuilderUtils.SingleQuery("find_in_context_query");
			Helper.buildHelperGenericRootQuery(single, null, pids, null, null);
			a.findContextParam.add(single.getType(), single.getQuery());
			break;
		}
		case ExpandJSONQuery.sequence_filter: {
			if (jp.next() == Event.START_ARRAY) {
				while (jp.hasNext()) {
					Event event = jp.next();
					if (event == Event.END_ARRAY) break;
					ParserSequenceFilter parserSequenceFilter = new ParserSequenceFilter();
					JSONUtils.parseObject(jp, ExpandJSONQuery.sequence_filter, parserSequenceFilter, event);
					parserSequenceFilter.addSequenceFilter(a.sequenceFilterParam);
				}
			} else {
				throw new ParsingException(ExpandJSONQuery.sequence_filter + " is not an array");
			}
			break;
		}
		default: return false;
		}
		return true;
	}

	/**
	 * Expand keys are tried in order: attrgraph keys, then attrgraph options, then filters; the
	 * first handler that returns true ends the search. Each handler reads nothing on a miss, so
	 * trying them in turn is harmless.
	 */
	private static boolean parseExpand(JsonParser jp, ExpandQueryParam a, String parser) throws ParsingException {
		if (parseAttrgraph(jp, a.attrgraphParam, parser)) return true;
		if (parseAttrgraphOption(jp, a.attrgraphParam.option, parser)) return true;
		if (parseFilter(jp, a, parser)) return true;
		return false;
	}

	/**
	 * Expand3D accepts every expand key plus volume_filter and the boundingbox option.
	 */
	private static boolean parseExpand3D(JsonParser jp, Expand3DQueryParam a, String parser) throws ParsingException {
		if (parseExpand(jp, a, parser)) return true;
		if (parseVolumeFilter(jp, a, parser)) return true;
		if (parseAttrgraphOption(jp, a.attrgraphParam.option, parser)) return true;
		if (parseAttrgraph3DOption(jp, a.getOption3D(), parser)) return true;
		return false;
	}

	/**
	 * Wrap accepts every expand3d key plus the density and zfighting options.
	 */
	private static boolean parseWrap(JsonParser jp, WrapQueryParam a, String parser) throws ParsingException {
		if (parseExpand3D(jp, a, parser)) return true;
		if (parseVolumeFilter(jp, a, parser)) return true;
		if (parseAttrgraphOption(jp, a.attrgraphParam.option, parser)) return true;
		if (parseAttrgraph3DOption(jp, a.getOption3D(), parser)) return true;
		if (parseWrapOption(jp, a.getOptionWrap(), parser)) return true;
		return false;
	}

	/**
	 * Every camera value, numeric ones included, is stored as a string or list of strings with no
	 * conversion here.
	 */
	private static boolean parseCameraParam(JsonParser jp, CameraParam a, String parser) throws ParsingException {
		switch (parser) {
		case screen_width_px: a.lengthXScreen = JSONUtils.parseString(jp, screen_width_px); break;
		case screen_height_px: a.lengthYScreen = JSONUtils.parseString(jp, screen_height_px); break;
		case eye_position: a.eyePosition = JSONUtils.parseListString(jp, eye_position); break;
		case sight: a.sight = JSONUtils.parseListString(jp, sight); break;
		case up: a.up = JSONUtils.parseListString(jp, up); break;
		case angle: a.angle = JSONUtils.parseString(jp, angle); break;
		case zoom: a.zoom = JSONUtils.parseString(jp, zoom); break;
		default: return false;
		}
		return true;
	}

	/**
	 * View accepts every wrap key plus pass and the camera keys. pass is read as a string and
	 * converted with Integer.parseInt, so text such as "two" raises NumberFormatException, which
	 * is wrapped as a ParsingException.
	 */
	private static boolean parseView(JsonParser jp, ViewQueryParam a, String parser) throws ParsingException {
		if (parseWrap(jp, a, parser)) return true;
		switch (parser) {
		case pass:
			try {
				a.setPass(Integer.parseInt(JSONUtils.parseString(jp, pass)));
			} catch (NumberFormatException ex) {
				throw new ParsingException(ex);
			}
			break;
		default:
			// Camera keys are tried only after pass did not match; a false result passes the key
			// back to the caller.
			if (parseCameraParam(jp, a.cameraParam, parser)) return true;
			return false;
		}
		return true;
	}

	// type = multiexpand & union = [expand, expand3d, wrap]

	private static class ParserArrayExpand extends JSONUtils.ParserArrayObject {
		/**
		 * The shared multiexpand result to which each parsed sub-query is added.
		 */
		final MultiExpandQueryParam param;
		/**
		 * A running counter used to build each sub-query's name prefix. ParserUnion copies it back
		 * after each array, so numbering continues across the expand, expand3d and wrap arrays.
		 */
		int nbExpand;

		ParserArrayExpand(MultiExpandQueryParam param, int nbExpand) {
			this.param = param;
			this.nbExpand = nbExpand;
		}

		@Override
		public void parseArray(JsonParser jp, String parser) throws ParsingException {
			// The prefix is the counter followed by an underscore, and the counter is increased
			// afterwards. Example: counter 0 gives prefix 0_ and leaves 1, so the next element
			// gets 1_. The element object is then read by a nested parseJSONQuery call with the
			// expand strategy.
			ExpandQueryParam a = new ExpandQueryParam("" + nbExpand++ + '_');
			ExpandJSONQuery.parseJSONQuery(jp, new ParseExpandObjectJSONQuery(a));
			param.addExpand(a);
		}
	}

	/**
	 * Same counting as ParserArrayExpand, but each element is parsed as an expand3d sub-query and
	 * added with addExpand3D.
	 */
	private static final class ParserArrayExpand3D extends ParserArrayExpand {
		ParserArrayExpand3D(MultiExpandQueryParam param, int nbExpand) {
			super(param, nbExpand);
		}

		@Override
		public void parseArray(JsonParser jp, String parser) throws ParsingException {
			Expand3DQueryParam a = new Expand3DQueryParam("" + nbExpand++ + '_');
			ExpandJSONQuery.parseJSONQuery(jp, new ParseExpand3DObjectJSONQuery(a));
			param.addExpand3D(a);
		}
	}

	/**
	 * Same counting as ParserArrayExpand, but each element is parsed as a wrap sub-query and added
	 * with addWrap.
	 */
	private static final class ParserArrayWrap extends ParserArrayExpand {
		ParserArrayWrap(MultiExpandQueryParam param, int nbExpand) {
			super(param, nbExpand);
		}

		@Override
		public void parseArray(JsonParser jp, String parser) throws ParsingException {
			WrapQueryParam a = new WrapQueryParam("" + nbExpand++ + '_');
			ExpandJSONQuery.parseJSONQuery(jp, new ParseWrapObjectJSONQuery(a));
			param.addWrap(a);
		}
	}

	/**
	 * Reads the union object, whose keys expand, expand3d and wrap each hold an array of
	 * sub-queries. The count of sub-queries read so far is kept in nbExpand.
	 */
	private static class ParserUnion extends JSONUtils.ParserObject {
		final MultiExpandQueryParam param;
		int nbExpand = 0;

		public ParserUnion(MultiExpandQueryParam p) {
			param = p;
		}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			String name = jp.getString();
			switch (name) {
			case expand: {
				// The array parser starts from the union's current count and its final count is
				// copied back below. Example: {"expand":[{},{}],"expand3d":[{}]} gives the
				// prefixes 0_, 1_ and 2_.
				ParserArrayExpand parserExpand = new ParserArrayExpand(param, nbExpand);
				JSONUtils.parseArrayObject(jp, parser+"_"+expand, parserExpand);
				nbExpand = parserExpand.nbExpand;
				break;
			}
			case expand3d: {
				ParserArrayExpand3D parserExpand = new ParserArrayExpand3D(param, nbExpand);
				JSONUtils.parseArrayObject(jp, parser+"_"+expand3d, parserExpand);
				nbExpand = parserExpand.nbExpand;
				break;
			}
			case wrap: {
				ParserArrayWrap parserWrap = new ParserArrayWrap(param, nbExpand);
				JSONUtils.parseArrayObject(jp, parser+"_"+wrap, parserWrap);
				nbExpand = parserWrap.nbExpand;
				break;
			}
			default:
				// The log label is always multiexpand_union, whatever parser name was passed in.
				Log.logger.debug("Json Parsing {}, unknown parameter: {}", "multiexpand_"+union, name);
			}
		}
	}

	/**
	 * union is the only key handled here. Any other key is logged as unknown, and false is
	 * returned so that parseMultiExpandJSONQuery can still try it as a select or misc key.
	 */
	private static boolean parseMultiExpand(JsonParser jp, MultiExpandQueryParam a, String parser) throws ParsingException {
		switch (parser) {
		case union:
			JSONUtils.parseObject(jp, "multiexpand_"+union, new ParserUnion(a));
			break;
		default:
			Log.logger.debug("Json Parsing {}, unknown parameter: {}", "multiexpand", parser);
			return false;
		}
		return true;
	}

	// volume_filter
	private static class ParserVolumeFilter extends JSONUtils.ParserObject {
		/**
		 * The tree node into which every key of this object is parsed.
		 */
		private final VolumeFilterParam.VolumeFilterNode filter;

		public ParserVolumeFilter(VolumeFilterParam.VolumeFilterNode filter) {
			super();
			this.filter = filter;
		}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			// Every key is passed to the public parseVolumeFilter overload, which calls back into
			// this class for and/or children, so nesting can go to any depth.
			ExpandJSONQuery.parseVolumeFilter(jp, filter, parser);
		}
	}

	/**
	 * Handles the array form of an and/or value: each element object is parsed into the same child
	 * node, not into a node of its own.
	 */
	private static class ParserVolumeFilterArray extends JSONUtils.ParserArrayObject {
		public final VolumeFilterParam.VolumeFilterNode node;

		public ParserVolumeFilterArray(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parseArray(JsonParser jp, String parser) throws ParsingException {
			JSONUtils.parseObject(jp, parser, new ParserVolumeFilter(node), Event.START_OBJECT);
		}
	}

	// volume_filter -> box
	private static class ParserVolumeFilterBox extends JSONUtils.ParserObject {
		private final VolumeFilterParam.VolumeFilterNode node;
		/**
		 * Created on the first key. An empty object {} therefore adds no box filter, and all keys
		 * of one object fill the same BoxFilterParam. The array form creates a new parser for each
		 * element, so each element adds its own box.
		 */
		private VolumeFilterParam.BoxFilterParam filter;

		public ParserVolumeFilterBox(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			if (filter == null) filter = node.addBoxFilter();
			ExpandJSONQuery.parseVolumeFilterBox(jp, filter, parser);
		}
	}

	private static class ParserVolumeFilterBoxArray extends JSONUtils.ParserArrayObject {
		public final VolumeFilterParam.VolumeFilterNode node;

		public ParserVolumeFilterBoxArray(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parseArray(JsonParser jp, String parser) throws ParsingException {
			JSONUtils.parseObject(jp, parser, new ParserVolumeFilterBox(node), Event.START_OBJECT);
		}
	}

	/**
	 * Reads one key of a box object. The label is built by appending the key, so a parser label of
	 * volume_filter_box gives volume_filter_box_corner_min. Corners and the matrix are kept as
	 * string lists, with no length check here.
	 */
	public static void parseVolumeFilterBox(JsonParser jp, VolumeFilterParam.BoxFilterParam filter, String parser) throws ParsingException {
		String name = jp.getString();
		switch (name) {
		case cornerMin: filter.corner_min = JSONUtils.parseListString(jp, parser + '_' + cornerMin); break;
		case cornerMax: filter.corner_max = JSONUtils.parseListString(jp, parser + '_' + cornerMax); break;
		case transformationMatrix: filter.transformation_matrix = JSONUtils.parseListString(jp, parser + '_' + transformationMatrix); break;
		case intersectionMode: filter.intersection_mode = JSONUtils.parseString(jp, parser + '_' + intersectionMode); break;
		default:
			Log.logger.debug("Json Parsing {}, unknown parameter: {}", parser, name);
		}
	}

	// volume_filter -> sphere
	private static class ParserVolumeFilterSphere extends JSONUtils.ParserObject {
		private final VolumeFilterParam.VolumeFilterNode node;
		/**
		 * Created lazily on the first key, like the box filter, so {} adds no sphere filter.
		 */
		private VolumeFilterParam.SphereFilterParam filter;

		public ParserVolumeFilterSphere(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			if (filter == null) filter = node.addSphereFilter();
			ExpandJSONQuery.parseVolumeFilterSphere(jp, filter, parser);
		}
	}

	private static class ParserVolumeFilterSphereArray extends JSONUtils.ParserArrayObject {
		private final VolumeFilterParam.VolumeFilterNode node;

		public ParserVolumeFilterSphereArray(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parseArray(JsonParser jp, String parser) throws ParsingException {
			JSONUtils.parseObject(jp, parser, new ParserVolumeFilterSphere(node), Event.START_OBJECT);
		}
	}

	/**
	 * center is kept as a string list and radius as a string; no numeric conversion happens here.
	 */
	public static void parseVolumeFilterSphere(JsonParser jp, VolumeFilterParam.SphereFilterParam filter, String parser) throws ParsingException {
		String name = jp.getString();
		switch (name) {
		case center: filter.center = JSONUtils.parseListString(jp, parser + '_' + center); break;
		case radius: filter.radius = JSONUtils.parseString(jp, parser + '_' + radius); break;
		case intersectionMode: filter.intersection_mode = JSONUtils.parseString(jp, parser + '_' + intersectionMode); break;
		default:
			Log.logger.debug("Json Parsing {}, unknown parameter: {}", parser, name);
		}
	}

	// volume_filter -> ray
	private static class ParserVolumeFilterRay extends JSONUtils.ParserObject {
		private final VolumeFilterParam.VolumeFilterNode node;
		/**
		 * Created lazily on the first key, like the box filter, so {} adds no ray filter.
		 */
		private VolumeFilterParam.RayFilterParam filter;

		public ParserVolumeFilterRay(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			if (filter == null) filter = node.addRayFilter();
			ExpandJSONQuery.parseVolumeFilterRay(jp, filter, parser);
		}
	}

	// volume_filter -> ray list
	private static class ParserVolumeFilterRayArray extends JSONUtils.ParserArrayObject {
		private final VolumeFilterParam.VolumeFilterNode node;

		public ParserVolumeFilterRayArray(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parseArray(JsonParser jp, String parser) throws ParsingException {
			JSONUtils.parseObject(jp, parser, new ParserVolumeFilterRay(node), Event.START_OBJECT);
		}
	}

	/**
	 * option is a single string for a ray, while origin and direction are string lists.
	 */
	public static void parseVolumeFilterRay(JsonParser jp, VolumeFilterParam.RayFilterParam filter, String parser) throws ParsingException {
		String name = jp.getString();
		switch (name) {
		case option: filter.option = JSONUtils.parseString(jp, parser + '_' + option); break;
		case origin: filter.origin = JSONUtils.parseListString(jp, parser + '_' + origin); break;
		case direction: filter.direction = JSONUtils.parseListString(jp, parser + '_' + direction); break;
		default:
			Log.logger.debug("Json Parsing {}, unknown parameter: {}", parser, name);
		}
	}

	// volume_filter -> shape
	private static class ParserVolumeFilterShape extends JSONUtils.ParserObject {
		private final VolumeFilterParam.VolumeFilterNode node;
		/**
		 * Created lazily on the first key, like the box filter, so {} adds no shape filter.
		 */
		private VolumeFilterParam.ShapeFilterParam filter;

		public ParserVolumeFilterShape(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			if (filter == null) filter = node.addShapeFilter();
			ExpandJSONQuery.parseVolumeFilterShape(jp, filter, parser);
			// Runs after every key rather than once per object, so it sees the filter as filled by
			// the keys read so far.
			node.checkMaybe3dInverted(filter);
		}
	}

	private static class ParserVolumeFilterShapeArray extends JSONUtils.ParserArrayObject {
		private final VolumeFilterParam.VolumeFilterNode node;

		public ParserVolumeFilterShapeArray(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parseArray(JsonParser jp, String parser) throws ParsingException {
			JSONUtils.parseObject(jp, parser, new ParserVolumeFilterShape(node), Event.START_OBJECT);
		}
	}

	/**
	 * maybe3d and inverted are the only boolean fields; every other value is kept as a string or
	 * string list.
	 */
	public static void parseVolumeFilterShape(JsonParser jp, VolumeFilterParam.ShapeFilterParam filter, String parser) throws ParsingException {
		String name = jp.getString();
		switch (name) {
		case physicalid: filter.shape_physicalid = JSONUtils.parseString(jp, parser + '_' + physicalid); break;
		case path_physicalid: filter.shape_path_physicalid = JSONUtils.parseListString(jp, parser + '_' + path_physicalid); break;
		case transformationMatrix: filter.transformation_matrix = JSONUtils.parseListString(jp, parser + '_' + transformationMatrix); break;
		case distance: filter.distance = JSONUtils.parseString(jp, parser + '_' + distance); break;
		case intersectionMode: filter.intersection_mode = JSONUtils.parseString(jp, parser + '_' + intersectionMode); break;
		case maybe3d: filter.maybe3d = JSONUtils.parseBool(jp, parser + '_' + maybe3d); break;
		case inverted: filter.inverted = JSONUtils.parseBool(jp, parser + '_' + inverted); break;
		default:
			Log.logger.debug("Json Parsing {}, unknown parameter: {}", parser, name);
		}
	}

	// volume_filter -> assemblyshape
	private static class ParserVolumeFilterAssemblyShape extends JSONUtils.ParserObject {
		private final VolumeFilterParam.VolumeFilterNode node;
		/**
		 * Created lazily on the first key, like the box filter, so {} adds no assembly shape
		 * filter.
		 */
		private VolumeFilterParam.AssemblyShapeFilterParam filter;

		public ParserVolumeFilterAssemblyShape(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parse(JsonParser jp, String parser) throws ParsingException {
			if (filter == null) filter = node.addAssemblyShapeFilter();
			ExpandJSONQuery.parseVolumeFilterAssemblyShape(jp, filter, parser);
		}
	}

	private static class ParserVolumeFilterAssemblyShapeArray extends JSONUtils.ParserArrayObject {
		private final VolumeFilterParam.VolumeFilterNode node;

		public ParserVolumeFilterAssemblyShapeArray(VolumeFilterParam.VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parseArray(JsonParser jp, String parser) throws ParsingException {
			JSONUtils.parseObject(jp, parser, new ParserVolumeFilterAssemblyShape(node), Event.START_OBJECT);
		}
	}

	/**
	 * Attrgraph keys such as root_physicalid are tried first, since the filter is accepted by
	 * parseAttrgraph. If none matches, the assembly-specific keys are tried. The riipath label
	 * here is the bare key, not one prefixed with the parser name.
	 */
	public static void parseVolumeFilterAssemblyShape(JsonParser jp, VolumeFilterParam.AssemblyShapeFilterParam filter, String parser) throws ParsingException {
		String name = jp.getString();
		if (parseAttrgraph(jp, filter, name)) return;
		switch (name) {
		case distance: filter.distance = JSONUtils.parseString(jp, parser + '_' + distance); break;
		case intersectionMode: filter.intersection_mode = JSONUtils.parseString(jp, parser + '_' + intersectionMode); break;
		case riipath: filter.option.riipath = JSONUtils.parseBool(jp, riipath); break;
		default:
			Log.logger.debug("Json Parsing {}, unknown parameter: {}", parser, name);
		}
	}

	/**
	 * Handles the volume_filter key for expand3d and wrap. The tree is parsed into the node
	 * returned by a.getVolumeFilter() and then handed back through setVolumeFilter. An
	 * InvalidQueryParameterException from that setter is rethrown as a ParsingException so it fits
	 * the handler signature.
	 */
	private static boolean parseVolumeFilter(JsonParser jp, Expand3DQueryParam a, String parser) throws ParsingException {
		switch (parser) {
		case ExpandJSONQuery.volume:
			ParserVolumeFilter parserVolumeFilter = new ParserVolumeFilter(a.getVolumeFilter());
			JSONUtils.parseObject(jp, ExpandJSONQuery.volume, parserVolumeFilter);
			try {
				a.setVolumeFilter(parserVolumeFilter.filter);
			} catch (InvalidQueryParameterException e) {
				throw new ParsingException(e);
			}
			break;
		default: return false;
		}
		return true;
	}

	/**
	 * Builds one level of the volume filter tree. Leaf keys (box, sphere, ray, shape,
	 * assemblyshape) add filters to node and accept either one object or an array of objects.
	 * and/or keys add a child node with that operator and parse their value into the child.
	 */
	public static void parseVolumeFilter(JsonParser jp, VolumeFilterParam.VolumeFilterNode node, String parser) throws ParsingException {
		String name = jp.getString();
		switch (name) {
		case box: {
			JSONUtils.parseObjectOrArray(jp, new ParserVolumeFilterBox(node), new ParserVolumeFilterBoxArray(node), parser + '_' + box);
			break;
		}
		case sphere: {
			JSONUtils.parseObjectOrArray(jp, new ParserVolumeFilterSphere(node), new ParserVolumeFilterSphereArray(node), parser + '_' + sphere);
			break;
		}
		case ray: {
			JSONUtils.parseObjectOrArray(jp, new ParserVolumeFilterRay(node), new ParserVolumeFilterRayArray(node), parser + '_' + ray);
			break;
		}
		case shape: {
			JSONUtils.parseObjectOrArray(jp, new ParserVolumeFilterShape(node), new ParserVolumeFilterShapeArray(node), parser + '_' + shape);
			break;
		}
		case assemblyshape: {
			JSONUtils.parseObjectOrArray(jp, new ParserVolumeFilterAssemblyShape(node), new ParserVolumeFilterAssemblyShapeArray(node), parser + '_' + assemblyshape);
			break;
		}
		case and: {
			// An operator is refused on a node that has no operator and already holds a filter.
			// Key order matters: {"box":{...},"and":[...]} fails when and is reached, because the
			// box was added first.
			if (VolumeFilterParam.VolumeFilterOperator.none.equals(node.operator) && node.hasFilter()) {
				throw new ParsingException("Json Parsing, unexpected and operator");
			}
			VolumeFilterParam.VolumeFilterNode child = node.addNode(VolumeFilterParam.VolumeFilterOperator.and);
			JSONUtils.parseObjectOrArray(jp, new ParserVolumeFilter(child), new ParserVolumeFilterArray(child), parser + '_' + and);
			break;
		}
		case or: {
			if (VolumeFilterParam.VolumeFilterOperator.none.equals(node.operator) && node.hasFilter()) {
				throw new ParsingException("Json Parsing, unexpected or operator");
			}
			VolumeFilterParam.VolumeFilterNode child = node.addNode(VolumeFilterParam.VolumeFilterOperator.or);
			JSONUtils.parseObjectOrArray(jp, new ParserVolumeFilter(child), new ParserVolumeFilterArray(child), parser + '_' + or);
			break;
		}
		default: Log.logger.debug("Json Parsing {}, unknown parameter: {}", parser, name);
		}
	}
	// volume_filter END ---------------------------


	// PARSE QUERY
	private static interface ParseJSONQuery {
		/**
		 * Inverse of the handler contract: returns true when the key was not recognised and its
		 * value was left unread, which tells parseJSONQuery to skip that value.
		 */
		boolean run(JsonParser jp, String parser) throws ParsingException;
	}

	private static final class ParseExpandObjectJSONQuery implements ParseJSONQuery {
		private final ExpandQueryParam param;

		ParseExpandObjectJSONQuery(ExpandQueryParam a) {
			this.param = a;
		}

		@Override
		public boolean run(JsonParser jp, String parser) throws ParsingException {
			// A handler returning true means the key was read, so run reports false ("handled").
			// The select handlers are tried only after every expand handler has missed.
			if (parseExpand(jp, param, parser)) return false;
			if (parseSelect(jp, param.select, param.misc, parser)) return false;
			return true;
		}
	}

	public static final class ParseExpand3DObjectJSONQuery implements ParseJSONQuery {
		private final Expand3DQueryParam param;

		public ParseExpand3DObjectJSONQuery(Expand3DQueryParam a) {
			this.param = a;
		}

		@Override
		public boolean run(JsonParser jp, String parser) throws ParsingException {
			if (parseExpand3D(jp, param, parser)) return false;
			if (parseSelect(jp, param.select, param.misc, parser)) return false;
			return true;
		}
	}

	private static final class ParseWrapObjectJSONQuery implements ParseJSONQuery {
		private final WrapQueryParam param;

		ParseWrapObjectJSONQuery(WrapQueryParam a) {
			this.param = a;
		}

		@Override
		public boolean run(JsonParser jp, String parser) throws ParsingException {
			if (parseWrap(jp, param, parser)) return false;
			if (parseSelect(jp, param.select, param.misc, parser)) return false;
			return true;
		}
	}

	private static final class ParseViewObjectJSONQuery implements ParseJSONQuery {
		private final ViewQueryParam param;

		ParseViewObjectJSONQuery(ViewQueryParam a) {
			this.param = a;
		}

		@Override
		public boolean run(JsonParser jp, String parser) throws ParsingException {
			if (parseView(jp, param, parser)) return false;
			if (parseSelect(jp, param.select, param.misc, parser)) return false;
			return true;
		}
	}

	/**
	 * Walks the keys of one JSON object and hands each key to p; for known keys p consumes the
	 * value. For an unknown key foundSomething is set, so if its value is an object or array its
	 * start is counted and the loop runs on to the matching END_OBJECT. Example:
	 * {"x":{"y":{}},"label":"a"} counts nbCurly 1, 2, 1, 0 and then still reads label. Keys met
	 * inside a skipped object are still passed to p.run.
	 */
	public static void parseJSONQuery(JsonParser jp, ParseJSONQuery p) throws ParsingException {
		Event event = null;
		boolean foundSomething = false;
		int nbCurly = 0;

		// The loop ends at an END_OBJECT only when no unknown value is being skipped. For a
		// top-level query this is the object's closing brace.
		while (jp.hasNext() && (event != Event.END_OBJECT || foundSomething || nbCurly > 0)) {
			// The assertion is checked only when assertions are enabled; the code never lowers
			// nbCurly below zero.
			assert(nbCurly >= 0);
			event = jp.next();
			if (event == Event.KEY_NAME) {
				String name = jp.getString();
				// For an unknown key the flag is set and the value's first event comes next. An
				// object or array then starts the count; a scalar value clears the flag at the
				// bottom of the loop.
				if (p.run(jp, name)) {
					Log.logger.debug("Json Parsing, unknown parameter: {}", name);
					foundSomething = true;
					// continue skips the reset at the bottom so the flag survives until the
					// value's first event is seen.
					continue;
				}
			} else if ((event == Event.START_OBJECT || event == Event.START_ARRAY) && (foundSomething || nbCurly > 0)) {
				++nbCurly;
			} else if ((event == Event.END_OBJECT || event == Event.END_ARRAY) && nbCurly > 0) {
				--nbCurly;
				// When the skipped value closes, the flag is set again so that its END_OBJECT does
				// not satisfy the loop's stop test, and the next event clears the flag.
				if (nbCurly == 0) {
					foundSomething = true;
					continue;
				}
			}
			// Any event not handled above clears the flag, which ends a skip started by a scalar
			// value.
			foundSomething = false;
		}
	}

	/**
	 * The text is encoded as UTF-8 bytes and given to the stream overload, which does the actual
	 * parsing.
	 */
	public static ExpandQueryParam parseExpandJSONQuery(final String queryText) throws InvalidQueryParameterException {
		return parseExpandJSONQuery(new ByteArrayInputStream(queryText.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * try-with-resources closes the parser. Malformed JSON (JsonParsingException) and rejected
	 * values (ParsingException) are both wrapped in InvalidQueryParameterException. Keys that are
	 * absent leave the param's default values.
	 */
	public static ExpandQueryParam parseExpandJSONQuery(final InputStream queryStream) throws InvalidQueryParameterException {
		final ExpandQueryParam param = new ExpandQueryParam();
		try (JsonParser jp = Json.createParser(queryStream)) {
			parseJSONQuery(jp, new ParseExpandObjectJSONQuery(param));
		} catch (JsonParsingException | ParsingException e) {
			throw new InvalidQueryParameterException(e);
		}
		return param;
	}

	public static Expand3DQueryParam parseExpand3DJSONQuery(final String queryText) throws InvalidQueryParameterException {
		return parseExpand3DJSONQuery(new ByteArrayInputStream(queryText.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Same steps as the expand stream overload, with the expand3d strategy, so volume_filter and
	 * boundingbox are also accepted.
	 */
	public static Expand3DQueryParam parseExpand3DJSONQuery(final InputStream queryStream) throws InvalidQueryParameterException {
		final Expand3DQueryParam param = new Expand3DQueryParam();
		try (JsonParser jp = Json.createParser(queryStream)) {
			parseJSONQuery(jp, new ParseExpand3DObjectJSONQuery(param));
		} catch (JsonParsingException | ParsingException e) {
			throw new InvalidQueryParameterException(e);
		}
		return param;
	}

	public static WrapQueryParam parseWrapJSONQuery(final String queryText) throws InvalidQueryParameterException {
		return parseWrapJSONQuery(new ByteArrayInputStream(queryText.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Same steps as the expand stream overload, with the wrap strategy, so density and zfighting
	 * are also accepted.
	 */
	public static WrapQueryParam parseWrapJSONQuery(final InputStream queryStream) throws InvalidQueryParameterException {
		final WrapQueryParam param = new WrapQueryParam();
		try (JsonParser jp = Json.createParser(queryStream)) {
			parseJSONQuery(jp, new ParseWrapObjectJSONQuery(param));
		} catch (JsonParsingException | ParsingException e) {
			throw new InvalidQueryParameterException(e);
		}
		return param;
	}

	public static ViewQueryParam parseViewJSONQuery(final String queryText) throws InvalidQueryParameterException {
		return parseViewJSONQuery(new ByteArrayInputStream(queryText.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Same steps as the expand stream overload, with the view strategy, so pass and the camera
	 * keys are also accepted.
	 */
	public static ViewQueryParam parseViewJSONQuery(final InputStream queryStream) throws InvalidQueryParameterException {
		final ViewQueryParam param = new ViewQueryParam();
		try (JsonParser jp = Json.createParser(queryStream)) {
			parseJSONQuery(jp, new ParseViewObjectJSONQuery(param));
		} catch (JsonParsingException | ParsingException e) {
			throw new InvalidQueryParameterException(e);
		}
		return param;
	}

	public static MultiExpandQueryParam parseMultiExpandJSONQuery(final String queryText) throws InvalidQueryParameterException {
		return parseMultiExpandJSONQuery(new ByteArrayInputStream(queryText.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Multiexpand uses its own loop instead of parseJSONQuery. It keeps no depth count, so it
	 * stops at the first END_OBJECT it reads itself; a union value is read by parseMultiExpand
	 * before control returns here.
	 */
	public static MultiExpandQueryParam parseMultiExpandJSONQuery(final InputStream queryStream) throws InvalidQueryParameterException {
		final MultiExpandQueryParam param = new MultiExpandQueryParam();
		try (JsonParser jp = Json.createParser(queryStream)) {
			Event event = null;
			while (jp.hasNext() && event != Event.END_OBJECT) {
				event = jp.next();
				if (event == Event.KEY_NAME) {
					String name = jp.getString();
					// union is tried first, then select and misc keys. A key matched by neither is
					// logged twice: once inside parseMultiExpand and once here.
					if (!parseMultiExpand(jp, param, name)) {
						if (!parseSelect(jp, param.select, param.misc, name))
							Log.logger.debug( "Json Parsing, unknown parameter: {}", name);
					}
				}
			}
		} catch (JsonParsingException | ParsingException e) {
			throw new InvalidQueryParameterException(e);
		}
		return param;
	}
}
