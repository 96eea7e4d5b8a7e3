// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.expandapi;

public class ExpandClientException extends Exception {
    public ExpandClientException(String message) {
        super(message);
    }
}
