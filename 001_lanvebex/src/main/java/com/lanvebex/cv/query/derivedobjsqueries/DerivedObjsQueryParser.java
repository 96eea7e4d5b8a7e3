/*
 * Reads a derived-objects request from a JSON event stream into DerivedObjsQueryParam. parseJSON
 * walks the events, and each key name goes to parseJSONQuery, which fills the matching field.
 * Unknown keys are only logged.
 */
package com.lanvebex.cv.query.derivedobjsqueries;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.derivedobjsqueries.DerivedObjsQueryConstants.IN;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

import org.slf4j.Logger;

public class DerivedObjsQueryParser {

	private static final Logger logger = Log.logger(DerivedObjsQueryParser.class);

	public static DerivedObjsQueryParam parseJSON(JsonParser p) throws ParsingException {
		DerivedObjsQueryParam res = new DerivedObjsQueryParam();
		// Only KEY_NAME events are acted on, so keys inside an unknown field's nested object are
		// also checked against the known names.
		while (p.hasNext()) {
			if (p.next() == JsonParser.Event.KEY_NAME) {
				String fieldname = p.getString();
				if (!parseJSONQuery(p, res, fieldname)) {
					logger.debug("[DERIVED_OBJS_QUERY][PARSE JSON] Unknown parameter : {}", fieldname);
				}
			}
		}

		return res;
	}

	/**
	 * Returns whether the key was recognized. If a key appears twice, the later value replaces the
	 * earlier one.
	 */
	private static boolean parseJSONQuery(JsonParser p, DerivedObjsQueryParam res, String fieldname)
			throws ParsingException {
		switch (fieldname) {
		case IN.INPUT_PHYSICAL_IDS:
			res.inputIds = JSONUtils.parseListString(p, IN.INPUT_PHYSICAL_IDS);
			return true;
		case IN.LABEL:
			res.label = JSONUtils.parseString(p, IN.LABEL);
			return true;			
		default:
			return false;
		}
	}

}
