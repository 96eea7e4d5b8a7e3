// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

public class SearchClientException extends Exception {
    public SearchClientException(String message) {
        super(message);
    }

    public SearchClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
