package com.lanvebex.federated_search.exceptions;

/**
 * A request body that cannot be read as the query expects. Reported as PARSING_ERROR, HTTP 400.
 */
public class ParsingException extends FederatedSearchException {

    private static final long serialVersionUID = 1L;

    public ParsingException(String message) {
        super(ExceptionType.PARSING_ERROR.name(), message);
        this.httpStatusCode = 400;
    }

    /** Keeps the cause and its message. */
    public ParsingException(Exception cause) {
        super(ExceptionType.PARSING_ERROR.name(), cause);
        this.httpStatusCode = 400;
    }
}
