/*
 * Handles the fetch_v2 query through the generic search pipeline. The JSON body is parsed into a
 * FetchQueryParam, a FetchQueryBuilder is created from it, and the builder's DOS bucket and FCS
 * URL mode choose the file backend. A SearchProcessorImpl then combines the servlet parameters,
 * the builder and the backend, while security comes from the servlet parameters around the given
 * post-processor.
 */
package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.FCSURLConfig;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.search.SearchProcessor;
import com.lanvebex.cv.query.search.SearchProcessorImpl;
import com.lanvebex.cv.query.search.SearchQueryBuilder;
import com.lanvebex.cv.query.search.SearchQueryHandler;
import com.lanvebex.cv.security.Security;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParamParser;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;

public class FetchQuery  extends SearchQueryHandler<FetchQueryParamInterface, FetchQueryParam> {
    public FetchQuery() {
        super(AvailableQueryEnum.fetch_v2);
    }

    @Override
    public FetchQueryParam fromJSON(long timeout, JsonParser parser) throws JsonParsingException, ParsingException, IOException, InvalidQueryException, InvalidQueryParameterException {
        // Starts from an empty FetchQueryParam that the parser fills; the two trailing arguments
        // are passed as null.
        return FetchQueryParamParser.parseJSON(parser, new FetchQueryParam(), null, null);
    }

    @Override
    protected SearchQueryBuilder createSearchQueryBuilder(CVServletParam cvServletParam, FetchQueryParamInterface parameter) {
        return new FetchQueryBuilder(parameter);
    }

    @Override
    protected FileBackend createFileBackend(CVServletParam cvServletParam, SearchQueryBuilder queryBuilder) {
        // The backend depends on the built query: it uses the builder's bucket and its FCS URL
        // mode, converted by FCSURLConfig.fetchFCSURLMode.
        return  cvServletParam.newFileBackend(queryBuilder.getDOSBucket() , FCSURLConfig.fetchFCSURLMode(queryBuilder.getFCSURLMode()));
    }

    @Override
    protected SearchProcessor createSearchProcessor(CVServletParam cvServletParam, SearchQueryBuilder queryBuilder, FileBackend fileBackend) {
        // Reuses the builder and backend created by the two factory methods above.
        return new SearchProcessorImpl(cvServletParam, queryBuilder, fileBackend);
    }

    @Override
    protected Security createSecurity(CVServletParam cvServletParam, SecurityProcessor securityProcessor) {
        return cvServletParam.newSecurity(securityProcessor);
    }



}
