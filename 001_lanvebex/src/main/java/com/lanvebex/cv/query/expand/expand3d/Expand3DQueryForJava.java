package com.lanvebex.cv.query.expand.expand3d;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpInputParam;
import com.lanvebex.cv.exception.CVServletException;

/**
 * Expand 3D query class for JAVA.
 * Read the JSON query from the request input stream.
 */
public class Expand3DQueryForJava extends Expand3DQuery {

    /**
     * Constructor for a Java query.
     *
     * @param cvServletParam
     */
    public Expand3DQueryForJava(CVServletParam cvServletParam) {
        super(cvServletParam);
    }

    /**
     * Parse the JSON query read from the request input stream.
     *
     * @throws CVServletException if the JSON request is invalid
     */
    @Override
    protected void parseRequest() throws CVServletException {
        // The JSON body is read from the request input stream. Read failures surface from fromJSON
        // as InvalidQueryException.
        HttpInputParam inputParam = cvServletParam.getInputParam();
        fromJSON(cvServletParam.id, inputParam.getRequestInputStream());
    }
}
