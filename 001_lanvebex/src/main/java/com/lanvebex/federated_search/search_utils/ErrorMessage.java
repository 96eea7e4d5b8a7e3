package com.lanvebex.federated_search.search_utils;

/**
 * An error as clients receive it: a code (an ExceptionType name, with "__" before any sub-codes)
 * and a message.
 */
public class ErrorMessage {
    private final String code;
    private final String message;

    public ErrorMessage(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
