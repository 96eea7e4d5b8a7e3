// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.papi.helper;

public class PushAPIException extends Exception {
    public PushAPIException(String message) {
        super(message);
    }
}
