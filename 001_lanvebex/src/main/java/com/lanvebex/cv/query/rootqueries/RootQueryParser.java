/*
 * Reads a root-query request from a streaming JSON parser into a RootQueryParam, starting from its
 * defaults and overwriting only the keys it recognises.
 */
package com.lanvebex.cv.query.rootqueries;

import com.lanvebex.cv.Log;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

import org.slf4j.Logger;

public class RootQueryParser {
	private static final Logger logger = Log.logger(RootQueryParser.class);

	public static RootQueryParam parseJSON(JsonParser global_parser) throws ParsingException {
		RootQueryParam rootQueryParam = new RootQueryParam();

		// Consumes events until the parser has none left. Only key names are acted on, and
		// parseJSONQuery reads the value that follows each recognised key.
		while(global_parser.hasNext()) {
			JsonParser.Event next = global_parser.next();
			if (JsonParser.Event.KEY_NAME == next) {
				String key = global_parser.getString();
				// Unknown keys are logged at debug level, not rejected, so a request with an extra
				// key still parses.
				if(!parseJSONQuery(global_parser, rootQueryParam, key)) {
					logger.debug("[ROOT_QUERY][PARSE JSON] Unknown parameter : {}", key);
				}
			}	
		}
		return rootQueryParam;
	}

	private static boolean parseJSONQuery(JsonParser parser, RootQueryParam rootQueryparam, String p_key) throws ParsingException {
		boolean success = true;
		switch (p_key) {
		case RootQueryConstants.RETURN_IDS :  {
			rootQueryparam.returnIds = JSONUtils.parseBool(parser, RootQueryConstants.RETURN_IDS);
			break;
		}
		case RootQueryConstants.RETURN_NAMES :  {
			rootQueryparam.returnNames = JSONUtils.parseBool(parser, RootQueryConstants.RETURN_NAMES);
			break;
		}
		case RootQueryConstants.N_ROOTS : {
			rootQueryparam.nRoots = JSONUtils.parseInteger(parser, RootQueryConstants.N_ROOTS);
			break;
		}
		default :	
			success = false;
		}
		return success;
	}

}
