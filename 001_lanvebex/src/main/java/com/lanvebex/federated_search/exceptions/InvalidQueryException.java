package com.lanvebex.federated_search.exceptions;

/**
 * A query that was read but cannot be run. Reported as INVALID_QUERY_ERROR (with its Type as
 * sub-code when one is given), HTTP 400.
 */
public class InvalidQueryException extends FederatedSearchException {

    private static final long serialVersionUID = 1L;

    public enum Type {
        NO_QUERY,
        QUERY_IS_TOO_LONG
    }

    public InvalidQueryException(String message) {
        super(ExceptionType.INVALID_QUERY_ERROR.name(), message);
        this.httpStatusCode = 400;
    }

    public InvalidQueryException(Type type, String message) {
        super(new String[] {ExceptionType.INVALID_QUERY_ERROR.name(), type.name()}, message);
        this.httpStatusCode = 400;
    }
}
