/*
 * Gathers what one response needs: an output stream, a JSON generator, a status, an exception and
 * a result string. It also records whether a handler asked for either output. make returns an
 * in-memory form whose status starts at 200 and whose content type and encoding setters do
 * nothing; other subclasses supply those four methods.
 */
package com.lanvebex.cv;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import jakarta.json.stream.JsonGenerator;

import java.io.OutputStream;

public abstract class HttpOutputParam {

    private final OutputStream outStream ;

    private final JsonGenerator jsonGen;

    private boolean hasOutput = false;

    // set once the JSON generator has been requested
    private boolean hasJSONOutput = false ;

    private FederatedSearchException cvServletException ;

    private String result = null;

    public static HttpOutputParam make(JsonGenerator jsonGen){
        return  make(jsonGen, null);
    }

    /**
     * With the one-argument make the output stream is null.
     */
    public static HttpOutputParam make(JsonGenerator jsonGen, OutputStream outStream){
        return new HttpOutputParam(outStream, jsonGen) {
            private int status = 200;
            public int getStatus(){  return this.status; }
            public void setStatus(int status)  { this.status =status;}
            public void setContentType(String s) {}
            public void setCharacterEncoding(String s) {}
        };
    }

    protected HttpOutputParam(OutputStream outStream, JsonGenerator jsonGen) {
        this.outStream = outStream;
        this.jsonGen = jsonGen;
    }

    /**
     * Asking for the generator counts as both output and JSON output, whether or not anything is
     * then written.
     */
    public JsonGenerator getJsonGen(){
        hasOutput = true;
        hasJSONOutput = true;
        return jsonGen;
    }

    /**
     * Counts as output but not as JSON output.
     */
    public OutputStream getOutputStream(){
        hasOutput = true;
        return outStream;
    }

    public boolean getHasOutput(){
        return hasOutput ;
    }

    public boolean getHasJSONOutput(){
        return hasJSONOutput;
    }

    public void setCVServletException(FederatedSearchException cvServletException){
        this.cvServletException = cvServletException;
    }

    public FederatedSearchException getCVServletException(){
    	return this.cvServletException;
    }

    public abstract int getStatus();

    public abstract void setStatus(int status);

    public abstract void setContentType(String s);

    public abstract void setCharacterEncoding(String s);
    
    public void setResult(String json) {
    	result = json;
    }
    
    public String getResult() {
    	return result;
    }

}
