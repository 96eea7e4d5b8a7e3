package com.lanvebex.federated_search.exceptions;

import com.lanvebex.federated_search.search_utils.ErrorMessage;
import com.lanvebex.federated_search.search_utils.ErrorMessageWriter;

import jakarta.json.stream.JsonGenerator;

/**
 * Checked base of the program's errors: an error code, a message and the HTTP status the answer
 * takes (500 unless a subclass sets another).
 */
public class FederatedSearchException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Sub-codes are appended to the main code with this separator. */
    public static final String CODE_SEPARATOR = "__";

    private final String errorCode;

    protected int httpStatusCode = 500;

    public FederatedSearchException(String message) {
        this(ExceptionType.GENERIC_ERROR.name(), message);
    }

    /**
     * Wraps a cause. A wrapped FederatedSearchException keeps its code and status, so the
     * wrapper reports the same error.
     */
    public FederatedSearchException(Exception cause) {
        this(cause instanceof FederatedSearchException ? ((FederatedSearchException) cause).errorCode : ExceptionType.GENERIC_ERROR.name(), cause);
        if (cause instanceof FederatedSearchException) {
            this.httpStatusCode = ((FederatedSearchException) cause).httpStatusCode;
        }
    }

    public FederatedSearchException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public FederatedSearchException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The message is the cause's own message. */
    public FederatedSearchException(String errorCode, Throwable cause) {
        this(errorCode, cause == null ? null : cause.getMessage(), cause);
    }

    /** {"A", "B"} gives the code "A__B". */
    public FederatedSearchException(String[] errorCodes, String message) {
        this(String.join(CODE_SEPARATOR, errorCodes), message);
    }

    public FederatedSearchException(String[] errorCodes, Exception cause) {
        this(String.join(CODE_SEPARATOR, errorCodes), cause);
    }

    public ErrorMessage getErrorMessage() {
        return new ErrorMessage(errorCode, getMessage());
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /** Writes {@code "error": {"errorCode", "errorMessage"}} into the open object. */
    public void writeJSON(JsonGenerator generator) {
        ErrorMessageWriter.write(generator, getErrorMessage());
    }

    /**
     * The expand v2 layout, the one the semantic graph services answer with:
     * {@code "errors": [{"code", "reason"}]} in the open object.
     */
    public void writeJSONExpandV2(JsonGenerator generator) {
        generator.writeStartArray("errors");
        generator.writeStartObject();
        generator.write("code", errorCode);
        if (getMessage() == null) {
            generator.writeNull("reason");
        } else {
            generator.write("reason", getMessage());
        }
        generator.writeEnd();
        generator.writeEnd();
    }
}
