package com.lanvebex.federated_search.exceptions;

/**
 * The CAS sign-in data of a session (assertion, principal, proxy ticket) is missing.
 */
public class CASException extends Exception {

    private static final long serialVersionUID = 1L;

    public CASException(String message) {
        super(message);
    }
}
