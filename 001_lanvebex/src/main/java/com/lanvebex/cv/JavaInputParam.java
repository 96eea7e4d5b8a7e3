package com.lanvebex.cv;

import java.io.InputStream;

public class JavaInputParam extends HttpInputParam {


    /**
     * There are no HTTP headers here but the body's JSON content type, so the Accept lookup always
     * yields null.
     */
    public JavaInputParam(InputStream body) {
        super(body, "JAVA", "application/json");
    }

    @Override
    public String getFirstHeader(String name) {
        return super.getFirstHeader(name);
    }
}
