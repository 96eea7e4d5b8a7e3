// Stand-in for the search engine client: not the real product. Part of the expand answer encoding
// (see com.exalead.flea.FleaInputStream); each class reads itself and writes itself.
package com.exalead.search.internal.answer;

/** One indexing checkpoint of a slice. */
public class Checkpoint {
    public String key;
    public String value;

    public Checkpoint(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
