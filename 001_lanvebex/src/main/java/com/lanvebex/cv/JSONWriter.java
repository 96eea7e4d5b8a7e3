/*
 * Writes a query's answer as a single JSON object. execute opens the object, lets the
 * RequestRunner write into the same generator, and closes the object in finally, so it is ended on
 * success or failure. On failure the exception is turned into a FederatedSearchException, whose
 * JSON goes inside the object and whose HTTP status replaces the 500 set first. getException
 * returns that exception afterwards.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.FormatQuery;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.ExpandCloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.exalead.expandapi.ExpandClientException;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import javax.json.stream.JsonGenerator;
import javax.servlet.http.HttpServletResponse;

public class JSONWriter extends ResponseWriter {
    private final HttpOutputParam output;

    /**
     * Stays null unless execute caught an exception, so callers can test it to tell success from
     * failure.
     */
    private FederatedSearchException cvServletException = null;

    public JSONWriter(CVServletParam cvServletParam, RequestRunner requestRunner) {
        super(cvServletParam, requestRunner);
        this.output = cvServletParam.getOutputParam();
    }

    @Override
    public void execute() {
        assert(FormatQuery.json.equals(cvServletParam.getOutputParam().format));
        output.setContentType("application/json");
        output.setCharacterEncoding("UTF-8");

        final JsonGenerator jsonGen = output.getJsonGen();
        try {
            jsonGen.writeStartObject();
            requestRunner.run();
            cvServletParam.getOutputParam().setStatus(HttpServletResponse.SC_OK);
        }catch (Exception e) {
            // 500 is in place before any conversion or logging, so the response carries an error
            // status even if those steps fail.
            output.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            // FederatedSearchException instances are kept as they are, SearchClientException goes
            // through CloudviewException, and anything else is wrapped in CVServletException.
            if (e instanceof FederatedSearchException) {
                cvServletException = (FederatedSearchException) e;
            } else if (e instanceof SearchClientException) {
                cvServletException = CloudviewException.makeCloudviewException((SearchClientException) e);
            } else {
                assert !(e instanceof ExpandClientException);
                cvServletException = new CVServletException(e);
            }

            // For expand and search client failures only the code and message are logged; other
            // cases also hand the exception itself to the logger.
            if (e instanceof ExpandCloudviewException || e instanceof SearchClientException) {
                Log.logger.debug("[{}][{}][E] {} {}", cvServletParam.id, className, cvServletException.getErrorMessage().getCode(), cvServletException.getMessage());
            } else {
                Log.logger.debug("[{}][{}][E] {}", cvServletParam.id, className, cvServletException.getErrorMessage().getCode(), e);
            }

            cvServletException.writeJSON(jsonGen);

            cvServletParam.getOutputParam().setStatus(cvServletException.getHttpStatusCode());
        } finally {
            // Closes the object opened by writeStartObject, even when writing the error JSON
            // throws.
            jsonGen.writeEnd();
        }
    }

    public FederatedSearchException getException() {
        return this.cvServletException;
    }
}
