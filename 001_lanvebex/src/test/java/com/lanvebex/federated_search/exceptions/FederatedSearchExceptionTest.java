/*
 * Checks the codes, messages and HTTP statuses the federated search exceptions carry and how they
 * write themselves as JSON. The json helper opens an object, lets the exception write its members
 * and closes it, so each expected string is a whole object. Other tests wrap another exception and
 * type search client errors from their message text.
 */
package com.lanvebex.federated_search.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.federated_search.JSONUtils;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class FederatedSearchExceptionTest {

    private static String json(Consumer<JsonGenerator> body) {
        StringWriter w = new StringWriter();
        try (JsonGenerator g = JSONUtils.GENERATOR_FACTORY.createGenerator(w)) {
            g.writeStartObject();
            body.accept(g);
            g.writeEnd();
        }
        return w.toString();
    }

    @Test
    void writesItsCodeMessageAndStatus() {
        InvalidQueryException e = new InvalidQueryException(InvalidQueryException.Type.QUERY_IS_TOO_LONG, "too long");
        assertEquals(400, e.getHttpStatusCode());
        // writeJSON nests code and message under error, the code being INVALID_QUERY_ERROR__
        // followed by the type name.
        assertEquals("{\"error\":{\"errorCode\":\"INVALID_QUERY_ERROR__QUERY_IS_TOO_LONG\",\"errorMessage\":\"too long\"}}", json(e::writeJSON));
        // The expand v2 form lists the same code and message, as code and reason, inside an errors
        // array.
        assertEquals("{\"errors\":[{\"code\":\"INVALID_QUERY_ERROR__QUERY_IS_TOO_LONG\",\"reason\":\"too long\"}]}", json(e::writeJSONExpandV2));
        assertEquals(500, new FederatedSearchException("x").getHttpStatusCode());
    }

    @Test
    void aWrappedErrorKeepsItsCodeAndStatus() {
        // Wrapping a ParsingException keeps its PARSING_ERROR code and its 400; an IOException
        // gives GENERIC_ERROR.
        FederatedSearchException wrapped = new FederatedSearchException(new ParsingException("bad"));
        assertEquals("PARSING_ERROR", wrapped.getErrorMessage().getCode());
        assertEquals(400, wrapped.getHttpStatusCode());
        assertEquals("GENERIC_ERROR", new FederatedSearchException(new IOException("io")).getErrorMessage().getCode());
    }

    @Test
    void searchClientErrorsAreTypedFromTheirMessage() {
        // The type is picked from the message text: Root ... not found, No meta named ... in
        // search logic, and UQL syntax error each lead to their own type.
        assertEquals(CloudviewException.Type.ROOT_NOT_FOUND, CloudviewException.getSearchClientExceptionType(new SearchClientException("Root 0a1b not found")).type);
        assertEquals(CloudviewException.Type.NO_META_IN_SL, CloudviewException.getSearchClientExceptionType(new SearchClientException("No meta named 'x' in search logic")).type);
        assertEquals(CloudviewException.Type.UQL_PARSING, CloudviewException.getSearchClientExceptionType(new SearchClientException("UQL syntax error at 3")).type);
        // A ConnectException as cause gives SEARCHSERVER whatever the message; text matching none
        // of the patterns gives UNKNOWN.
        assertEquals(CloudviewException.Type.SEARCHSERVER, CloudviewException.getSearchClientExceptionType(new SearchClientException("down", new ConnectException())).type);
        assertEquals(CloudviewException.Type.UNKNOWN, CloudviewException.getSearchClientExceptionType(new SearchClientException("odd")).type);

        // The built exception's code is CLOUDVIEW_ERROR__ followed by the type, and a root that is
        // not found answers 404.
        FederatedSearchException e = CloudviewException.makeCloudviewException(new SearchClientException("Root 0a1b not found"));
        assertEquals("CLOUDVIEW_ERROR__ROOT_NOT_FOUND", e.getErrorMessage().getCode());
        assertEquals(404, e.getHttpStatusCode());
    }

    @Test
    void expandErrorsAreWrittenAsOneSummary() {
        // One expand error with severity 1, the text Invalid root and the value 0a1b.
        ExpandCloudviewException e = new ExpandCloudviewException(List.of(
                new ExpandCloudviewException.CloudviewExpandError(4, 1, "Invalid root", "0a1b", null)));
        assertEquals(400, e.getHttpStatusCode());
        // The summary counts the errors in its message and lists each under errors, joining the
        // error's text and value with a colon, as in Invalid root: 0a1b.
        assertEquals("{\"error\":{\"errorCode\":\"CLOUDVIEW_ERROR__SUMMARY\",\"errorMessage\":\"1 expand error(s)\","
                + "\"errors\":[{\"errorCode\":\"INVALID_ROOT\",\"errorSeverity\":1,\"errorMessage\":\"Invalid root: 0a1b\"}]}}", json(e::writeJSON));
    }
}
