// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

/** A segment of text, highlighted when it matched a query word. */
public class TextSeg extends Text {
    private final boolean highlighted;

    public TextSeg(String content, boolean highlighted) {
        super(content);
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
