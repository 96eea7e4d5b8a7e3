/*
 * Holds a request's path info and parameters, or, for calls made from Java, a body stream, server
 * name and content type. The servlet form has no body or content type. The Java form has an empty
 * path and an empty, mutable parameter map. Without a given server name, every instance reports
 * the same random UUID, made once when the class loads.
 */
package com.lanvebex.cv;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

public class HttpInputParam {

    private static final Logger logger = Log.logger(HttpInputParam.class);
    private static final String defaultServerName = UUID.randomUUID().toString() ;

    public final Map<String,String[]> params;
    public final String pathInfo;
    private InputStream body;
    private String serverName = defaultServerName;
    private String contentType;

    public HttpInputParam(String pathInfo, Map<String, String[]> params) {
        this.params = params;
        this.pathInfo = pathInfo;
    }

    /**
     * Input of a call made from Java: no parameters, the query is the body, in the given content type.
     */
    public HttpInputParam(InputStream body, String serverName, String contentType) {
        this("", new HashMap<>());
        this.body = body;
        this.serverName = serverName;
        this.contentType = contentType;
    }

    public InputStream getRequestInputStream() {
        return body;
    }

    /**
     * Only Content-Type is answered, with the value given to the Java constructor; every other
     * header gives null.
     */
    public String getFirstHeader(String headerName) {
        return "Content-Type".equalsIgnoreCase(headerName) ? contentType : null;
    }

    public String getPathInfo(){
        return pathInfo;
    }

    public String getServerName(){
        return serverName ;
    }

    /**
     * Gives null for an absent parameter.
     */
    public String[] getParam(String paramName){
        return params.get(paramName);
    }

    public void logRequest(){
        // The dump is built only when debug is enabled, yet it is written at trace level.
        if(logger.isDebugEnabled()){
            logRequestParam();
        }
    }

    private void logRequestParam() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append('\n');
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            // Keys are cut to 40 characters and then padded so values start near column 45, with
            // at least five spaces. For example, a 10-character key gets 35 spaces. The padding
            // uses the full key length, so keys of 40 or more characters get five.
            String limitedKey = entry.getKey().substring(0,Math.min(entry.getKey().length(),40));
            sb.append("\t"+limitedKey);
            // write few spaces to: start a new column  after 45 character mark
            char[] spaces = new char[Math.max(5,45-entry.getKey().length())];
            Arrays.fill(spaces,' ');
            sb.append(spaces);
            String[] values = entry.getValue();
            for (String v : values) {
                sb.append(v).append(' ');
            }
            sb.append('\n');
        }
        logger.trace("[REQUEST_PARAM] {}", sb.toString());
    }
}
