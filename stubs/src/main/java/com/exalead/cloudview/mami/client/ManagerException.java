// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.cloudview.mami.client;

public class ManagerException extends Exception {
    public ManagerException(String message) {
        super(message);
    }
}
