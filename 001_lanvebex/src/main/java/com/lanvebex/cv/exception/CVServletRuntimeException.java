/*
 * Unchecked plugin exception that keeps its ExceptionType in a field, so the error can later be
 * written out as a JSON error message.
 */
package com.lanvebex.cv.exception;

import com.lanvebex.federated_search.search_utils.ErrorMessage;
import com.lanvebex.federated_search.search_utils.ErrorMessageWriter;

import jakarta.json.stream.JsonGenerator;

public class CVServletRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 4690258603525114850L;

    /**
     * Set by both constructors; writeJSON reads its name, so a null type would fail only when the
     * error is serialized.
     */
    protected ExceptionType errorType;

    protected CVServletRuntimeException(ExceptionType errorType, String msg) {
        super(msg);
        this.errorType = errorType;
    }

    public CVServletRuntimeException(ExceptionType errorType, String msg, Throwable e) {
        super(msg, e);
        this.errorType = errorType;
    }

    /**
     * Write the exception to a JSON format
     * 
     * @param jsonBilder
     *            the JSON format
     */
    public void writeJSON(JsonGenerator jsonBilder) {
        // Emits the enum constant name as the error code and getMessage() as the text. For
        // example, a WriteException("x") produces code CVSERVLET_WRITE_ERROR with message "x".
        ErrorMessageWriter.write(jsonBilder, new ErrorMessage(this.errorType.name(), this.getMessage()));
    }

}
