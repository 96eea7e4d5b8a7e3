/*
 * Dispatches the keys of one JSON object to sub-parsers registered by attribute name, each paired
 * with a flag that records whether its key was parsed. Callers register parsers with addParser,
 * run parse, then read the outcome with getStatus and getParser.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

import java.util.HashMap;
import java.util.Map;

public final class MultipleParserObject implements JSONUtils.ParserObject {
	private static final  class  ParserObjectStatus {
		 JSONUtils.ParserObject parser;
		 boolean status;

		 ParserObjectStatus(JSONUtils.ParserObject parser) {
			this.parser= parser;
			status = false;
		}
	}

	/**
	 * Keyed by JSON attribute name; adding the same name again replaces its parser and resets its
	 * flag to false.
	 */
	final Map<String,ParserObjectStatus> parserObject = new HashMap<>();
	public void addParser(String attribute, JSONUtils.ParserObject parser) {
		parserObject.put(attribute, new ParserObjectStatus(parser));
	}

	public JSONUtils.ParserObject getParser(String attribute) {
		return parserObject.get(attribute).parser;
	}

	public boolean getStatus(String attribute) {
		ParserObjectStatus status = parserObject.get(attribute);
		if (status!=null) {
			return status.status;
		}
		return false;
	}

	@Override
	public void parse(JsonParser parser, String currentPath) throws ParsingException {
		JsonParser.Event event = null;
		// Stops at the first END_OBJECT, so each sub-parser must consume its whole value, nested
		// objects included, or this loop would end early.
		while (parser.hasNext() && event!=JsonParser.Event.END_OBJECT) {
			event = parser.next();
			if (event == JsonParser.Event.KEY_NAME) {
				String keyName = parser.getString();
				ParserObjectStatus p = parserObject.get(keyName);
				if (p!=null) {
					p.parser.parse(parser, currentPath+"_"+keyName );
					// Set only after the sub-parser returns without throwing; a repeated key
					// parses again into the same parser and the flag stays true.
					p.status = true;
				} else if (parser.hasNext()) {
					// Unknown keys have their value skipped so that the next event is again a key
					// or the closing brace.
					JSONUtils.skipNext(parser, null);
				}
			}
		}
	}
}
