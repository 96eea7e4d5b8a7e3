// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

/** Marks where a text value was cut. */
public class TextCut extends Text {
    public TextCut() {
        super("...");
    }
}
