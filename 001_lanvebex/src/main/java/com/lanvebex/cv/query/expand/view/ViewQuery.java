/*
 * Handles the view expand query: ViewParser turns the JSON body into a ViewQueryParam, the query
 * may run only when the tenant's volume query flag is on, and a ViewQueryBuilder is created from
 * the parsed parameter to build the query tree.
 */
package com.lanvebex.cv.query.expand.view;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderLight;
import com.lanvebex.cv.query.expand.ExpandQueryUtils;
import com.lanvebex.cv.query.expand.parsing.view.ViewParser;
import com.lanvebex.cv.query.expand.query_param.view.ViewQueryParam;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

public class ViewQuery extends ExpandQueryUtils<ViewQueryParam> {
    public ViewQuery() { super(AvailableQueryEnum.view); }

    @Override
    public ViewQueryParam fromJSON(long timeout, JsonParser parser) throws InvalidQueryParameterException, JsonParsingException, ParsingException {
        return ViewParser.parseViewJSONQuery(parser);
    }

    @Override
    protected boolean checkQueryIsEnabledForCurrentTenantAndWriteErrorMessageIfNot(CVServletParam cvServletParam,
                                                                         ViewQueryParam parameter) {
        // Returns the volume query flag as it is. No error message is written in this override,
        // and the parsed parameter plays no part in the decision.
        return cvServletParam.isVolumeQueryEnabled();
    }

    @Override
    protected ExpandQueryBuilderLight createExpandBuilder(final CVServletParam cvServletParam, final ViewQueryParam parameter) throws InvalidQueryParameterException{
        return new ViewQueryBuilder(parameter);
    }
    
}
