/*
 * Maps the output and selection keys of an expand request onto ExpandSelectParam and onto
 * ExpandMiscParam. parseSelect handles one key per call, reads its value with the matching
 * JSONUtils helper, and overwrites the target field, so a repeated key keeps its last value.
 * parseMultiExpandSelect reuses parseSelect for multi-expand requests and adds two boolean flags
 * that are OR-ed across occurrences. Both methods return false for keys they do not handle,
 * without reading the value.
 */
package com.lanvebex.cv.query.expand.parsing.expand;

import com.lanvebex.cv.query.expand.parsing.ExpandParsingConstant;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandMiscParam;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandSelectParam;
import com.lanvebex.cv.query.expand.query_param.multiexpand.MultiExpandQueryParam;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamParser;

import jakarta.json.stream.JsonParser;

public final class ExpandSelectParser implements ExpandParsingConstant {

	/**
	 * Some keys go to misc rather than param: enable_fcs_url_warnings, label, max_output_paths,
	 * max_count_path and output_version.
	 */
	public static boolean parseSelect(JsonParser parser, ExpandSelectParam param, ExpandMiscParam misc, String name) throws ParsingException {
		switch (name) {
		case "select_bo":
			param.selectBo = JSONUtils.parseListString(parser, "select_bo");
			return true;
		case "select_rel":
			param.selectRel = JSONUtils.parseListString(parser, "select_rel");
			return true;
		case "select_ds6w_facet":
			param.selectDs6wFacet = JSONUtils.parseListString(parser, "select_ds6w_facet");
			return true;
		case "compute_select_bo":
			param.computeSelectBo = JSONUtils.parseListString(parser, "compute_select_bo");
			return true;
		case "select_pgp":
			param.selectPGP = JSONUtils.parseListString(parser, "select_pgp");
			return true;
		case "get_materials":
			param.getMaterials = JSONUtils.parseBool(parser, "get_materials");
			return true;
		case "dos_bucket":
			param.setDOSBucket(JSONUtils.parseString(parser, "dos_bucket"));
			return true;
		case "fcs_url_mode":
			param.setFCSURLMode(JSONUtils.parseString(parser, "fcs_url_mode"));
			return true;
		case "enable_fcs_url_warnings":
			misc.setFCSURLsWarningsEnabled(JSONUtils.parseBool(parser, "enable_fcs_url_warnings"));
			return true;
		case "synthesis_mode":
			param.setSynthesisMode(JSONUtils.parseString(parser, "synthesis_mode"));
			return true;
		case "synthesis_hierarchical":
			param.setSynthesisHierarchical(JSONUtils.parseBool(parser, "synthesis_hierarchical"));
			return true;
		case "unescape_slashes_in_attribute_values":
			param.setUnescapeSlashesInAttributeValues(JSONUtils.parseBool(parser, "unescape_slashes_in_attribute_values"));
			return true;
		case "select_unit":
			// The value is parsed by SearchQueryParamParser.parseUnit, which fills
			// param.predicateUnit from the parser.
			SearchQueryParamParser.parseUnit(param.predicateUnit, parser);
			return true;
		case "label":
			misc.setLabel(JSONUtils.parseString(parser, "label"));
			return true;
		case "max_output_paths":
			// The value must be a JSON string holding a number, e.g. "5000" gives 5000L.
			// Long.valueOf throws NumberFormatException on non-numeric text, and that exception
			// becomes a ParsingException.
			try {
				misc.setMaxOutputPath(Long.valueOf(JSONUtils.parseString(parser, "max_output_paths")));
			} catch (final NumberFormatException e) {
				throw new ParsingException(e);
			}
			return true;
		// Follows the same string-to-Long rule as max_output_paths, so "abc" ends in a
		// ParsingException.
		case "max_count_path":
			try {
				misc.setMaxCountPath(Long.valueOf(JSONUtils.parseString(parser, "max_count_path")));
			} catch (final NumberFormatException e) {
				throw new ParsingException(e);
			}
			return true;
		case "output_version":
			// Unlike the two path limits above, this and the following numeric keys are read as
			// JSON integers rather than as strings.
			misc.setOutputVersion(JSONUtils.parseInteger(parser, "output_version"));
			return true;
		case "max_total_time":
			param.maxTotalTimeMS = JSONUtils.parseInteger(parser, "max_total_time");
			return true;
		case "max_query_time":
			param.maxQueryTimeMS = JSONUtils.parseInteger(parser, "max_query_time");
			return true;
		case "max_hits_per_slice":
			param.maxHitsPerSlice = JSONUtils.parseInteger(parser, "max_hits_per_slice");
			return true;
		case "enable_mono_sixw":
			param.enableMonoSixw = JSONUtils.parseBool(parser, "enable_mono_sixw");
			return true;
		default:
			return false;
		}
	}

	public static boolean parseMultiExpandSelect(JsonParser parser, MultiExpandQueryParam param, String name) throws ParsingException {
		// Select keys are tried first, so a key that parseSelect accepts never reaches the checks
		// below.
		if (ExpandSelectParser.parseSelect(parser, param.select, param.misc, name)) {
			return true;
		}
		// For example, boundingbox values false, true and false in that order leave
		// withBoundingBox true, because a later false cannot clear it.
		if ("boundingbox".equals(name)) {
			// boundingbox value can be set in several expand parameters
			// we suppose that at least one is true (logical OR)
			param.withBoundingBox |= JSONUtils.parseBool(parser, "multiexpand_global_boundingbox");
			return true;
		}
		if ("nbchildren".equals(name)) {
			// nbchildren value can be set in several expand parameters
			// we suppose that at least one is true (logical OR)
			param.withNbChildren |= JSONUtils.parseBool(parser, "multiexpand_global_nbChildren");
			return true;
		}
		// Any other key is left unread for the caller.
		return false;
	}
}
