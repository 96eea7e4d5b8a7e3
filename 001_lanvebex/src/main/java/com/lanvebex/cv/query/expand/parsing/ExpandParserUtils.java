package com.lanvebex.cv.query.expand.parsing;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class ExpandParserUtils {
	private final static Logger logger = Log.logger(ExpandParserUtils.class);

	public static final class ParseQueryHelper {
		public QueryType queryType = null;
		public String parserStringWithoutQueryPrefix = null;

		/**
		 * UQL is tested first. Without a known prefix, queryType stays null and the string is kept
		 * unchanged.
		 */
		public ParseQueryHelper(String parserStringWithoutQueryPrefix) {
			this.parserStringWithoutQueryPrefix = parserStringWithoutQueryPrefix;
			if (parserStringWithoutQueryPrefix.startsWith(QueryType.UQL.getPrefix())) {
				this.queryType = QueryType.UQL;
				this.parserStringWithoutQueryPrefix = parserStringWithoutQueryPrefix.substring(queryType.getPrefix().length());
			} else if (parserStringWithoutQueryPrefix.startsWith(QueryType.ELLQL.getPrefix())) {
				this.queryType = QueryType.ELLQL;
				this.parserStringWithoutQueryPrefix = parserStringWithoutQueryPrefix.substring(queryType.getPrefix().length());
			}
		}
	}

	public interface ParseJSONQuery {
		/**
		 * Run the parsing
		 * 
		 * @param parser the jsonparser
		 * @param key    current key in the json object
		 * @return true if the key is unknown
		 * @throws ParsingException in case of failure
		 */
		boolean run(JsonParser parser, String key) throws ParsingException;
	}

	/**
	 * Accepts only a one-key object such as {"physical_id": ...}; any other token or an extra key
	 * throws.
	 */
	public static String getPhysicalIdFromConfigFilterId(JsonParser parser) throws ParsingException {
		JsonParser.Event event = parser.next();
		if (event == JsonParser.Event.START_OBJECT && parser.next() == JsonParser.Event.KEY_NAME) {
			String physicalid = JSONUtils.parseString(parser, "physical_id");
			if (parser.next() != JsonParser.Event.END_OBJECT) {
				throw new ParsingException("{\""+"physical_id\":PHYSICALID} is expected for " + ExpandParsingConstant.config_filter_id + ".");
			}
			logger.debug("{} in {}", physicalid, ExpandParsingConstant.config_filter_id);
			return physicalid;
		} else {
			throw new ParsingException("{\""+"physical_id\":PHYSICALID} is expected for " + ExpandParsingConstant.config_filter_id + ".");
		}
	}	


	/**
	 * Parse the content of a JSON query by iterating on all keys inside the first
	 * level of the query. Unknown keys and their values are skipped, reserved
	 * keywords used as unknown keys make the parsing fail.
	 * 
	 * @param parser
	 * @param query
	 * @throws ParsingException
	 */
	public static void parseJSONQuery(JsonParser parser, ParseJSONQuery query) throws ParsingException {
		// skip means the last key was unknown, so an object value must be skipped. skipLevel
		// counts the depth of skipped objects.
		JsonParser.Event event = null;
		boolean skip = false;
		int skipLevel = 0;
		// For all events in the query
		while (parser.hasNext() && (event != JsonParser.Event.END_OBJECT || skip || skipLevel > 0)) {
			assert (skipLevel >= 0);
			event = parser.next();
			// If the event is a new inner-most level key name (i.e. not part of a
			// structure that have to be ignored because of an unknown key in a query)
			if (event == JsonParser.Event.KEY_NAME && skipLevel == 0) {
				String key = parser.getString();
				// If the key is unknown
				if (query.run(parser, key)) {
					// An unknown key that is a reserved keyword throws instead of being skipped.
					checkNotReservedKeyword(key);
					logger.debug("Json Parsing, unknown parameter: {}", key);
					skip = true;
				} else {
					skip = false;
				}
			} else {
				// An object or array opening under an unknown key, or inside a skipped one, goes one level
				// deeper and is not read.
				if ((event == JsonParser.Event.START_OBJECT || event == JsonParser.Event.START_ARRAY) && (skip || skipLevel > 0)) {
					skipLevel++;
					skip = false;
					continue;
				}
				if ((event == JsonParser.Event.END_OBJECT || event == JsonParser.Event.END_ARRAY) && skipLevel > 0) {
					skipLevel--;
					// skip is set again when the skipped object closes. Otherwise its END_OBJECT
					// would satisfy the loop test and stop parsing early.
					if (skipLevel == 0)
						skip = true;
				} else
					skip = false;
			}
		}
	}

	/**
	 * The reserved set holds Java field names, not their values. For example, it holds
	 * maxTotalTimeMS, not max_total_time.
	 */
	private static final Set<String> reservedKeyword = new HashSet<>();
	static {
		for (Field field :ExpandParsingConstant.class.getFields()) {
			// option is not a reserved keyword
			if (!"option".equals(field.getName())) {
				reservedKeyword.add(field.getName());
			}
		}
	}

	/**
	 * Throws instead of returning a flag; returns normally when the key is not reserved.
	 */
	public static void checkNotReservedKeyword(String key) throws ParsingException {
		if (reservedKeyword.contains(key)) {
			logger.debug("{} is a reserved keyword and cannot be used in this context", key);
			throw new ParsingException(key + " is a reserved keyword and cannot be used in this context");
		}
	}
}
