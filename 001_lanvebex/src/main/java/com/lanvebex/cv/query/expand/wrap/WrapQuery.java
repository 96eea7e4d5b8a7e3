/*
 * Handles the wrap expand query in the same way as the view query: WrapParser turns the JSON body
 * into a WrapQueryParam, the tenant's volume query flag decides whether the query may run, and a
 * WrapQueryBuilder is made from the parameter.
 */
package com.lanvebex.cv.query.expand.wrap;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderLight;
import com.lanvebex.cv.query.expand.ExpandQueryUtils;
import com.lanvebex.cv.query.expand.parsing.wrap.WrapParser;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

public class WrapQuery extends ExpandQueryUtils<WrapQueryParam> {
    public WrapQuery() { super(AvailableQueryEnum.wrap); }

    @Override
    public WrapQueryParam fromJSON(long timeout, JsonParser parser) throws JsonParsingException, ParsingException {
        return WrapParser.parseWrapJSONQuery(parser);
    }

    @Override
    protected boolean checkQueryIsEnabledForCurrentTenantAndWriteErrorMessageIfNot(CVServletParam cvServletParam,
                                                                         WrapQueryParam parameter) {
        // Same gate as the view query: the query is enabled exactly when volume queries are
        // enabled, whatever the parameter holds. No message is written here.
        return cvServletParam.isVolumeQueryEnabled();
    }
    
    @Override
    protected ExpandQueryBuilderLight createExpandBuilder(final CVServletParam cvServletParam, final WrapQueryParam parameter) throws InvalidQueryParameterException{
        return new WrapQueryBuilder(parameter);
    }
}
