/*
 * Holds the parsed input physicalids and label, validates them, and renders them into the expand3D
 * request JSON that DerivedObjsQuery runs.
 */
package com.lanvebex.cv.query.derivedobjsqueries;

import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.query.derivedobjsqueries.DerivedObjsQueryConstants.IN;

import java.util.List;
import java.util.stream.Collectors;

public class DerivedObjsQueryParam {
	/**
	 * Filled by DerivedObjsQueryParser, and left null when the key is absent.
	 */
	public List<String> inputIds = null;
	public String label = null;

	/**
	 * Throws for a null or empty value of either field. getWrapQueryJSON relies on this check,
	 * because a null inputIds would fail in stream().
	 */
	public void checkParameters() throws InvalidQueryException {
		if (inputIds == null || inputIds.isEmpty()) {
			throw new InvalidQueryException("Missing \"" + IN.INPUT_PHYSICAL_IDS + "\" parameter!");
		}
		if (label == null || label.isEmpty()) {
			throw new InvalidQueryException("Missing \"" + IN.LABEL + "\" parameter!");
		}
	}
	/**
	 * #PHYIDS# and #LABEL# are replaced by getWrapQueryJSON. The expand selects only physicalid on
	 * BOs, and physicalid and matrixtxt on relationships.
	 */
	static private final String EXPAND_TEMPLATE = "{\"multi_root_physicalid\":[#PHYIDS#],\"label\":\"#LABEL#\",\"select_bo\":[\"physicalid\"],\"select_rel\":[\"physicalid\",\"matrixtxt\"]}";

	public String getWrapQueryJSON() {
		// Each id is escaped and the ids are joined with "," inside outer quotes. For ids a and b
		// with label L, the result contains "multi_root_physicalid":["a","b"] and "label":"L".
		return EXPAND_TEMPLATE.replace("#PHYIDS#", "\"" + inputIds.stream().map(DerivedObjsQueryParam::escapeJson)
				.collect(Collectors.joining("\",\"")) + "\"").replace("#LABEL#", escapeJson(label));
	}

	// Escapes backslashes and quotes so values stay inside their JSON string
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled first: if quotes were escaped first, the backslashes added
		// for them would be doubled as well.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
}
