package com.lanvebex.cv.query.expand.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderLight;
import com.lanvebex.cv.query.expand.ExpandQueryUtils;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandParser;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

/**
 * Expand query: parses the payload and creates the Flea query builder for it.
 */
public class ExpandQuery extends ExpandQueryUtils<ExpandQueryParam> {

    /**
     * Extract query param from JSON.
     * @param compatDate payload version for retro-compatibility
     */
    @Override
    public ExpandQueryParam fromJSON(long compatDate, JsonParser parser) throws JsonParsingException, ParsingException {
        // compatDate is not used: every payload version is parsed the same way, so a format change
        // has to be handled inside ExpandParser.
        return ExpandParser.parseExpandJSONQuery(parser);
    }

    /**
     * Create the Flea query builder for the query parameter.
     */
    @Override
    protected ExpandQueryBuilderLight createExpandBuilder(CVServletParam servletParam, ExpandQueryParam expandQueryParam) throws InvalidQueryParameterException {
        // servletParam is not used here; the servlet configuration is only needed later, when the
        // builder creates its query node.
        return new ExpandQueryBuilder(expandQueryParam);
    }

    /**
     * Constructor.
     */
    public ExpandQuery() {
        // The query type passed up here must match the one given to ExpandQueryBuilder.
        super(AvailableQueryEnum.expand);
    }
}
