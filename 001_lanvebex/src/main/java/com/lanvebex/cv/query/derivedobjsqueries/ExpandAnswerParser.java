/*
 * Parses a JSON answer into a list of occurrences, each an ordered chain of DID records. The
 * top-level loop looks at every key event: "results" is handed to parseResults and any other key
 * is logged at debug level and skipped. Inside the results array, an "attributes" entry builds one
 * DID and stores it in a map keyed by its number. A "path" entry resolves its integers against
 * that map. The map is shared by all objects of one results array, so a DID must appear in an
 * earlier attributes block before a path names it, or parsing fails.
 */
package com.lanvebex.cv.query.derivedobjsqueries;

import com.lanvebex.cv.Log;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;

public class ExpandAnswerParser {
	private static final Logger logger = Log.logger(ExpandAnswerParser.class);

	/**
	 * One resolved entry; matrixtxt is empty when its attributes block has no "matrixtxt" entry.
	 */
	public static class DID {
		public final int did;
		public final String physicalid;
		public final Optional<String> matrixtxt;

		public DID(int did, String physicalid, Optional<String> matrixtxt) {
			this.did = did;
			this.physicalid = physicalid;
			this.matrixtxt = matrixtxt;
		}
	}

	/**
	 * Holds DIDs in the order of the path array; the same DID instance can appear in several
	 * occurrences because all paths read one shared map.
	 */
	public static class OCCURRENCE {
		public final List<DID> path = new ArrayList<>();
	}

	public static List<OCCURRENCE> parse(String stringToParse) throws ParsingException {
		List<OCCURRENCE> res = new ArrayList<>();
		ByteArrayInputStream stream = new ByteArrayInputStream(stringToParse.getBytes(StandardCharsets.UTF_8));
		try (JsonParser parser = JSONUtils.PARSER_FACTORY.createParser(stream)) {
			while (parser.hasNext()) {
				if (parser.next() == Event.KEY_NAME) {
					final String key = parser.getString();
					if (!parseWrapAnswer(parser, res, key)) {
						logger.debug("[DERIVED_OBJS_QUERY][PARSE JSON] Unknown parameter : {}", key);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Parse a json answer, sub parser
	 * 
	 * @return true if the key was handled
	 * @throws ParsingException
	 */
	private static boolean parseWrapAnswer(JsonParser parser, List<OCCURRENCE> resp, final String key) throws ParsingException {
		switch (key) {
		case "results":
			parseResults(resp, parser);
			return true;
		}
		return false;
	}

	private static void parseResults(List<OCCURRENCE> resp, JsonParser parser) throws ParsingException {
		Event event = parser.next();
		if (event == Event.START_ARRAY) {
			// One map per results array, shared across its objects, so an attributes block in
			// object 1 can serve a path in object 3.
			Map<Integer, DID> foundDids = new HashMap<>();
			while (event != Event.END_ARRAY) {
				event = parser.next();
				if (event == Event.START_OBJECT) {
					while (event != Event.END_OBJECT) {
						event = parser.next();
						if (event == Event.KEY_NAME) {
							final String key = parser.getString();
							switch (key) {
							case "attributes":
								parseItem(parser, foundDids);
								break;
							case "path":
								parsePath(parser, resp, foundDids);
								break;
							}
						}
					}
				}
			}
		} else {
			throw new ParsingException("results");
		}
	}

	/**
	 * For a path [3, 5], both 3 and 5 must already be in the map; each path key adds exactly one
	 * occurrence to resp.
	 */
	private static void parsePath(JsonParser parser, List<OCCURRENCE> resp, Map<Integer, DID> foundDids) throws ParsingException {
		final List<Integer> pathInt = JSONUtils.parseListInteger(parser, "path");
		OCCURRENCE occ = new OCCURRENCE();
		for (Integer v : pathInt) {
			if (foundDids.containsKey(v)) {
				occ.path.add(foundDids.get(v));
			} else {
				throw new ParsingException("DID not found before its apparition in path !");
			}
		}
		resp.add(occ);
	}

	private static void parseItem(JsonParser parser, Map<Integer, DID> foundDids) throws ParsingException {
		Event event = parser.next();
		// -1 marks "not seen", so an input did of -1 is treated as missing and rejected below.
		int did = -1;
		String physicalid = null;
		Optional<String> matrixtxt = Optional.empty();
		if (event == Event.START_ARRAY) {
			while (event != Event.END_ARRAY) {
				event = parser.next();
				if (event == Event.START_OBJECT) {
					String name = null;
					while (event != Event.END_OBJECT) {
						event = parser.next();
						if (event == Event.KEY_NAME) {
							String key = parser.getString();
							switch (key) {
							case "name":
								name = JSONUtils.parseString(parser, "name");
								break;
							case "value":
								// A "value" is read according to the most recent "name" in the
								// same object, so name must come before value; values under
								// unknown names are left unread.
								switch (name) {
								case "did":
									// A non-numeric did string throws NumberFormatException rather
									// than ParsingException.
									did = Integer.parseInt(JSONUtils.parseString(parser, "value"));
									break;
								case "physicalid":
									physicalid = JSONUtils.parseString(parser, "value");
									break;
								case "matrixtxt":
									matrixtxt = Optional.of(JSONUtils.parseString(parser, "value"));
									break;
								}
							}
						}
					}
				}
			}
		} else {
			throw new ParsingException("attributes");
		}
		// All entries of one attributes array form a single DID; for duplicates the last value
		// wins. Example: [{name:"did",value:"7"},{name:"physicalid",value:"X"}] stores DID(7, "X",
		// empty) under key 7.
		if (did != -1 && physicalid != null) {
			foundDids.put(Integer.valueOf(did), new DID(did, physicalid, matrixtxt));
		} else {
			throw new ParsingException("Missing did or physicalid in attributes block !");
		}
	}

}
