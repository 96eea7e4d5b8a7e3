/*
 * Handles the searchSpaceCSL query. Its input type is the CSL parameter interface, while JSON
 * parsing yields a new concrete CSLQueryParam. The overrides build the query with CSLQueryBuilder
 * and open a file backend on the builder's DOS bucket, with the mode mapped through the fetch
 * rule. They also create a SearchProcessorImpl and a Security object with no extra options, so the
 * default security post-processing applies. Parameter parsing from request maps is not overridden
 * here.
 */
package com.lanvebex.cv.query.searchcsl;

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
import com.lanvebex.federated_search.search_utils.query.CSLQueryParam;
import com.lanvebex.federated_search.search_utils.query.CSLQueryParamInterface;
import com.lanvebex.federated_search.search_utils.query.CSLQueryParamParser;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;

public class CSLQuery extends SearchQueryHandler<CSLQueryParamInterface, CSLQueryParam> {

    public CSLQuery() {
        super(AvailableQueryEnum.searchSpaceCSL);
    }

    @Override
    public CSLQueryParam fromJSON(long revision, JsonParser stream)
            throws JsonParsingException, ParsingException, IOException, InvalidQueryException, InvalidQueryParameterException {
        // The revision argument is ignored; each call parses into a new param object.
        return CSLQueryParamParser.parseJSON(stream, new CSLQueryParam());
    }

    @Override
    protected SearchQueryBuilder createSearchQueryBuilder(CVServletParam param, CSLQueryParamInterface queryParam) {
        return new CSLQueryBuilder(queryParam);
    }

    @Override
    protected FileBackend createFileBackend(CVServletParam param, SearchQueryBuilder queryBuilder) {
        // CSLQueryBuilder returns null from getFCSURLMode, so with that builder fetchFCSURLMode
        // always receives null.
        return param.newFileBackend(queryBuilder.getDOSBucket(),
                FCSURLConfig.fetchFCSURLMode(queryBuilder.getFCSURLMode()));
    }

    @Override
    protected SearchProcessor createSearchProcessor(CVServletParam param, SearchQueryBuilder queryBuilder,
                                                    FileBackend backend) {
        return new SearchProcessorImpl(param, queryBuilder, backend);
    }

    @Override
    protected Security createSecurity(CVServletParam param, SecurityProcessor securityProcessor) {
        // No options are given, unlike the suggest handler, which ignores the local filter and
        // preserves ranking.
        return param.newSecurity(securityProcessor);
    }

}
