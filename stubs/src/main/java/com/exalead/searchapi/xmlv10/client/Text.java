// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

/** A piece of a text meta value. */
public class Text {
    protected final String content;

    public Text(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
