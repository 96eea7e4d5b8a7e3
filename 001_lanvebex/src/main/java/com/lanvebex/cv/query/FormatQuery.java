/*
 * Response writers that run a query runner and write its outcome as JSON. json wraps all output in
 * one object and sets status 200 before running. It then appends error members when an exception
 * is passed in or thrown. cvjson lets the runner write its own output and writes an error object
 * only if nothing has been written yet. Both map search-client errors and other exceptions to
 * FederatedSearchException types, which supply the status code and the JSON error form.
 */
package com.lanvebex.cv.query;

import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.RequestRunner;
import com.lanvebex.cv.ResponseWriter;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.ExpandCloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.stream.JsonGenerator;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

public enum FormatQuery implements ResponseWriter {

    json("application/json") {
        @Override
        public void execute(HttpOutputParam httpOutputParam, RequestRunner runner, FederatedSearchException exception) {
            httpOutputParam.setContentType(FormatQuery.json.getContentType());
            httpOutputParam.setCharacterEncoding(StandardCharsets.UTF_8.name());
            final JsonGenerator jgOut = httpOutputParam.getJsonGen();
            try {
                // The outer object is opened before running so that the runner writes members into
                // it. writeEnd in finally closes it on every path.
                jgOut.writeStartObject();
                // An exception passed in skips the runner, and the finally block then writes it as
                // the whole response.
                if (exception == null) {
                    httpOutputParam.setStatus(200);
                    runner.run();
                }
            } catch (SearchClientException e) {
                exception = CloudviewException.makeCloudviewException(e);
                logger.debug("[E] {} {}", exception.getErrorMessage().getCode(), e);
            } catch (ExpandCloudviewException e) {
                exception = e;
                logger.debug("[E] {} {}", exception.getErrorMessage().getCode(), e.getMessage());
            } catch (FederatedSearchException e) {
                exception = e;
                logger.debug("[E] {}", exception.getErrorMessage().getCode(), e);
            } catch (Exception e) {
                // Any other exception is wrapped in CVServletException, so the finally block
                // always has a FederatedSearchException to report.
                exception = new CVServletException(e);
                logger.debug("[E] {}", exception.getErrorMessage().getCode(), e);
            } finally {
                // Error fields are written after anything the runner already emitted, inside the
                // same object. The status of 200 set above is replaced by the exception's own
                // code.
                if (exception != null) {
                    httpOutputParam.setStatus(exception.getHttpStatusCode());
                    httpOutputParam.setCVServletException(exception);
                    exception.writeJSON(jgOut);
                }
                jgOut.writeEnd();
            }
        }
    },
    cvjson("application/json") {
        @Override
        public void execute(HttpOutputParam p, RequestRunner runner, FederatedSearchException exception) {
            CloudviewException.TypeMessage type = null;
            p.setContentType(FormatQuery.json.getContentType());
            p.setCharacterEncoding(StandardCharsets.UTF_8.name());
            try {
                if (exception == null) {
                    runner.run();
                } else {
                    // Rethrowing a passed-in exception sends it through the same handling as one
                    // thrown by the runner.
                    throw exception;
                }
            } catch (Exception e) {
                // Provisional status, replaced below by the exception's own code.
                p.setStatus(500);
                if (e instanceof FederatedSearchException) {
                    exception = (FederatedSearchException) e;
                } else if (e instanceof SearchClientException) {
                    final SearchClientException sce = (SearchClientException) e;
                    type = CloudviewException.getSearchClientExceptionType(sce);
                    exception = CloudviewException.makeCloudviewException(sce);
                } else {
                    exception = new CVServletException(e);
                }
                logger.debug("{}", exception.getErrorMessage().getCode(), e);
                p.setStatus(exception.getHttpStatusCode());
                p.setCVServletException(exception);
                // The error object is written only when the runner produced no output, so a partly
                // written response is not followed by a second JSON value.
                if (!p.getHasOutput()) {
                    final JsonGenerator jgOut = p.getJsonGen();
                    jgOut.writeStartObject();
                    // A search-client error classified as ROOT_NOT_FOUND is written in the expand
                    // V2 error form; all other errors use writeJSON.
                    if (type != null && type.type == CloudviewException.Type.ROOT_NOT_FOUND) {
                        exception.writeJSONExpandV2(jgOut);
                    } else {
                        exception.writeJSON(jgOut);
                    }
                    jgOut.writeEnd();
                }
            }
        }
    },
    ;

    private static final Logger logger = Log.logger(FormatQuery.class);

    private final String contentType;

    FormatQuery(String contentType) {
        this.contentType = contentType;
    }

    public final String getContentType() {
        return contentType;
    }

    /**
     * Returns the first constant whose content type equals the argument, and falls back to json
     * for null or unknown types. Both constants declare "application/json" and json comes first in
     * values(), so this never returns cvjson.
     */
    public static FormatQuery fromContentType(String contentType) {
        for (FormatQuery f : values()) {
            if (contentType != null && f.contentType.equals(contentType)) {
                return f;
            }
        }
        return FormatQuery.json;
    }
}
