/*
 * Fills a multi-expand query by parsing the JSON carried in the HTTP request body, passing the
 * servlet parameter's id along.
 */
package com.lanvebex.cv.query.expand.multiexpand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpInputParam;
import com.lanvebex.cv.exception.CVServletException;

/**
 * MultiExpand query reading its JSON from the request input stream
 */
public class MultiExpandQueryForJava extends MultiExpandQuery {
    public MultiExpandQueryForJava(CVServletParam cvServletParam) {
        super(cvServletParam);
    }

    @Override
    protected void parseRequest() throws CVServletException {
        HttpInputParam httpInputParam = cvServletParam.getInputParam();
        // The id and the body stream come from the same servlet parameter, which the constructor
        // handed to the superclass.
        fromJSON(cvServletParam.id, httpInputParam.getRequestInputStream());
    }
}
