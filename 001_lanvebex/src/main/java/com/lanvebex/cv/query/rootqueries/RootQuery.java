/*
 * Runs the root-queries request. fromJSON turns the request body into a RootQueryParam. run builds
 * a RootQueryBuilder from it and hands the builder and a JSON expand processor to the servlet
 * parameter's expand-query runner. The processor is created from the builder's select and output
 * version, so the builder must exist before the processor.
 */
package com.lanvebex.cv.query.rootqueries;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.expand.ExpandProcessorJSON;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.stream.JsonParser;

import java.io.IOException;

public class RootQuery extends ELLQLQuery<RootQueryParam> {

	public RootQuery() {
		super(AvailableQueryEnum.rootQueries);
	}

	@Override
	public void run(CVServletParam cvServletParam, RootQueryParam rootQueryParam, HttpOutputParam httpOutputParam) throws IOException, CloudviewException, CVServletException, SearchClientException {
		RootQueryBuilder queryBuilder = new RootQueryBuilder(rootQueryParam, cvServletParam);
		// Try-with-resources closes the processor even when the expand query throws.
		try (ExpandProcessorJSON expandProcessor = new ExpandProcessorJSON(cvServletParam, httpOutputParam, queryBuilder.getSelect(), queryBuilder.getOutputVersion())) {
			cvServletParam.runExpandQuery(queryBuilder, expandProcessor);
		}
	}

	@Override
	public final RootQueryParam fromJSON(long i, JsonParser jsonParser) throws ParsingException {
		return RootQueryParser.parseJSON(jsonParser);
	}

}
