/*
 * Handles the computeCallback query. fromJSON parses the request body into
 * ComputeCallbackQueryParam and validates it. run then pushes the result through
 * DocumentPusherForVisu. run works only when the services are CloudViewServices, because the push
 * clients come from their consolidation connections.
 */
package com.lanvebex.cv.query.derivedobjsqueries.computeCallback;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.CloudViewServices;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

import org.slf4j.Logger;

public class ComputeCallbackQuery extends ELLQLQuery<ComputeCallbackQueryParam> {
	private static final Logger logger = Log.logger(ComputeCallbackQuery.class);

	public ComputeCallbackQuery() {
		super(AvailableQueryEnum.computeCallback);
	}

	@Override
	public void run(CVServletParam servletParams, ComputeCallbackQueryParam queryParams, HttpOutputParam response) throws CVServletException {

		if (servletParams.services() instanceof CloudViewServices == false) {
			throw new CVServletException("No cloudview services found, I refuse to work.");

		}
		CloudViewServices cvservices = (CloudViewServices) servletParams.services();
		// Queries part
		logger.debug("[COMPUTE_CALLBACK_QUERY] Query start");

		// init only builds clients while the shared list is empty, so calling it on every request
		// costs little after the first; push sends to the clients created here.
		DocumentPusherForVisu.init(cvservices.getCloudViewConnections());
		DocumentPusherForVisu.push(queryParams);
		logger.debug("[COMPUTE_CALLBACK_QUERY] Query end");
	}

	@Override
	public ComputeCallbackQueryParam fromJSON(long totalLength, JsonParser parser) throws ParsingException, InvalidQueryException {
		ComputeCallbackQueryParam queryParams = ComputeCallbackQueryParser.parseJSON(parser);
		// Validation runs before run, so push only sees requests that passed checkParameters.
		queryParams.checkParameters();
		return queryParams;
	}

}
