/*
 * Handles the federated suggest-result query. Request data, as a JSON stream or as request
 * parameters, is parsed into a fresh SuggestResultQueryParam. The order field is checked before
 * the inherited local run starts. The overrides supply a SuggestResultQueryBuilder, a file backend
 * whose FCS URL mode is mapped through the suggest rules, a plain SearchProcessorImpl, and a
 * Security object that ignores the local filter and keeps ranking. When relationship search is
 * configured, that Security object also post-processes business objects and relations together.
 */
package com.lanvebex.cv.query.search.suggest;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.config.FCSURLConfig;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.search.SearchProcessorImpl;
import com.lanvebex.cv.query.search.SearchQueryBuilder;
import com.lanvebex.cv.query.search.SearchQueryHandler;
import com.lanvebex.cv.query.utils.GroupByQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.query.SuggestResultQueryParam;
import com.lanvebex.federated_search.search_utils.query.SuggestResultQueryParamParser;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.util.Map;

public class SuggestResultQuery extends SearchQueryHandler<SuggestResultQueryParam, SuggestResultQueryParam> {

    public SuggestResultQuery() {
        super(AvailableQueryEnum.federatedsuggestresult);
    }

    @Override
    public SuggestResultQueryParam fromJSON(long revision, JsonParser stream)
            throws JsonParsingException, ParsingException, IOException, InvalidQueryException, InvalidQueryParameterException {
        // Each call fills a new parameter object, so no state carries over between requests. The
        // revision argument is not used.
        return SuggestResultQueryParamParser.parseJSON(stream, new SuggestResultQueryParam(), null);
    }

    @Override
    public final SuggestResultQueryParam fromParameters(long revision,
                                                        Map<String, String[]> params) throws ParsingException, InvalidQueryException {
        // Declared final, so subclasses cannot change how request parameters become a
        // SuggestResultQueryParam. Revision is ignored here too.
        return SuggestResultQueryParamParser.parseParameters(new SuggestResultQueryParam(), params);
    }

    @Override
    public JSONAnswer runLocal(CVServletParam param, SuggestResultQueryParam queryParam)
            throws IOException, SearchClientException, CVServletException, CloudviewException, InvalidQueryException {
        // The check runs before super.runLocal, so anything it raises for the order field stops
        // the request before any search is built or sent.
        GroupByQuery.check(queryParam.getOrderField());
        return super.runLocal(param, queryParam);
    }

    @Override
    protected SearchQueryBuilder createSearchQueryBuilder(CVServletParam param, SuggestResultQueryParam queryParam) {
        return new SuggestResultQueryBuilder(queryParam);
    }

    @Override
    protected FileBackend createFileBackend(CVServletParam param, SearchQueryBuilder queryBuilder) {
        // The DOS bucket and the raw mode both come from the builder. Only the mode is mapped,
        // through the suggest-specific rule rather than the fetch rule CSLQuery uses.
        return param.newFileBackend(queryBuilder.getDOSBucket(),
                FCSURLConfig.suggestFCSURLMode(queryBuilder.getFCSURLMode()));
    }

    @Override
    protected SearchProcessorImpl createSearchProcessor(CVServletParam param, SearchQueryBuilder queryBuilder,
                                                        FileBackend backend) {
        return new SearchProcessorImpl(param, queryBuilder, backend);
    }

    @Override
    protected Security createSecurity(CVServletParam param, SecurityProcessor securityProcessor) {
        // The configuration is consulted on every call, so this choice is made per request rather
        // than once per handler.
        if (CVServletConfig.searchWithRelationship()) {
            // This branch passes the same two options as the fallback below plus simultaneous
            // BO/relationship post-processing.
            return param.newSecurity(securityProcessor, Security.SecurityOptionEnum.IGNORE_LOCAL_FILTER,
                    Security.SecurityOptionEnum.PRESERVE_RANKING,
                    Security.SecurityOptionEnum.POSTPROCESS_BO_REL_SIMULTANEOUSLY);
        }

        return param.newSecurity(securityProcessor, Security.SecurityOptionEnum.IGNORE_LOCAL_FILTER,
                Security.SecurityOptionEnum.PRESERVE_RANKING);
    }
}
