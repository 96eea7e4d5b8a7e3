package com.lanvebex.cv.query.navigate;

import jakarta.json.stream.JsonParser;

import org.slf4j.Logger;

@Deprecated
public class NavigateParser {

	/**
	 * No longer parses anything.
	 *
	 * @param parser
	 *            the parser
	 * @param logger
	 *            the parsers logger
	 * @return always null
	 */
	public static NavigateParam parseJSON(JsonParser parser, Logger logger) {
		// Always returns null, whatever the input; callers get no parameters from here.
		return null;
	}
}
