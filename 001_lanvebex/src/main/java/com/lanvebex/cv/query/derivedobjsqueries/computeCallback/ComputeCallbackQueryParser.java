/*
 * Streams a computeCallback request body into ComputeCallbackQueryParam. parseJSON walks every
 * event and dispatches each key name: "processing_answers" and "label" are handled and other keys
 * are logged and skipped. Each object in the answers array becomes one Answer. Missing fields stay
 * at their defaults, and checking is left to checkParameters.
 */
package com.lanvebex.cv.query.derivedobjsqueries.computeCallback;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.derivedobjsqueries.computeCallback.ComputeCallbackQueryParam.Answer;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus.ProcStatus;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;

import org.slf4j.Logger;

public class ComputeCallbackQueryParser {
	private static final Logger logger = Log.logger(ComputeCallbackQueryParser.class);
	/**
	 * Upper bound on objects in processing_answers; opening the 1001st object throws.
	 */
	public static final int MAX_ANSWERS = 1000;

	/**
	 * Key names, also used by ComputeCallbackQueryParam in its error messages.
	 */
	public static final String PROCESSING_ANSWERS = "processing_answers";
	public static final String LABEL = "label";
	public static final String JOB_ID = "job_id";
	public static final String STATUS = "status";
	public static final String DERIVED_STREAM_ACCESS_KEY = "derived_stream_access_key";
	public static final String STATUS_ERROR_CODE = "status_error_code";


	public static ComputeCallbackQueryParam parseJSON(JsonParser parser) throws ParsingException {
		ComputeCallbackQueryParam queryParams = new ComputeCallbackQueryParam();
		while (parser.hasNext()) {
			if (parser.next() == Event.KEY_NAME) {
				final String key = parser.getString();
				if (!parseJSONQuery(parser, queryParams, key)) {
					logger.debug("[COMPUTE_CALLBACK_QUERY][PARSE JSON] Unknown parameter : {}", key);
				}
			}
		}
		return queryParams;
	}

	/**
	 * Parse a json query, sub parser
	 * 
	 * @param parser
	 * @param queryParams
	 * @param key
	 * @throws ParsingException
	 */
	private static boolean parseJSONQuery(JsonParser parser, ComputeCallbackQueryParam queryParams, final String key)
			throws ParsingException {
		switch (key) {
		
		case PROCESSING_ANSWERS:
			parseProcessingAnswers(queryParams, parser);
			return true;
		case LABEL:
			queryParams.label = JSONUtils.parseString(parser, LABEL);
			return true;
		}
		return false;
	}

	private static void parseProcessingAnswers(ComputeCallbackQueryParam queryParams, JsonParser parser) throws ParsingException {
		int length = 0;
		Event event = parser.next();
		// The value must be an array, otherwise parsing fails with the key name as message.
		if (event == Event.START_ARRAY) {
			while (event != Event.END_ARRAY) {
				event = parser.next();
				if (event == Event.START_OBJECT) {
					String jobId = null;
					// The key defaults to "" so a non-OK answer without it passes validation; the
					// other fields default to null so checkParameters reports them as missing.
					String derivedStreamAccessKey = "";
					String statusErrorCode = null;
					ProcStatus status = null;
					// Counted when the object opens, before its fields are read, so the limit
					// triggers without reading the extra object.
					length++;
					if(length > MAX_ANSWERS)
						throw new ParsingException("Too many answers in the processing_answers array ! (max " + MAX_ANSWERS +")");
					while (event != Event.END_OBJECT) {
						event = parser.next();
						if (event == Event.KEY_NAME) {
							final String key = parser.getString();
							switch (key) {
							case JOB_ID:
								jobId = JSONUtils.parseString(parser, JOB_ID);
								break;
							case STATUS:
								try {
									// An unrecognised status string leaves status null, which
									// checkParameters later reports as a missing status; a
									// repeated key overwrites the earlier value.
									status = ProcStatus.valueOf(JSONUtils.parseString(parser, STATUS));
								} catch (IllegalArgumentException e) {
									// ignore
								}
								break;
							case DERIVED_STREAM_ACCESS_KEY:
								derivedStreamAccessKey = JSONUtils.parseString(parser, DERIVED_STREAM_ACCESS_KEY);
								break;
							case STATUS_ERROR_CODE:
								statusErrorCode = JSONUtils.parseString(parser, STATUS_ERROR_CODE);
								break;
							}
						}
					}
					// Every object yields an Answer even when fields are missing.
					queryParams.processingAnswers.add(new Answer(jobId, status, derivedStreamAccessKey, statusErrorCode));
				}
			}
		} else {
			throw new ParsingException(PROCESSING_ANSWERS);
		}
	}
}
