package com.lanvebex.federated_search.exceptions;

/**
 * Error codes of the federated search layer. The names are what clients receive, alone or
 * followed by "__" and a sub-code (e.g. CLOUDVIEW_ERROR__TIMEOUT).
 */
public enum ExceptionType {
    GENERIC_ERROR,
    CLOUDVIEW_ERROR,
    INVALID_QUERY_ERROR,
    PARSING_ERROR
}
