// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.mercury.mami.indexing.v10;

import exa.bee.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class Checkpoints {
    private final List<KeyValue> keyValue = new ArrayList<>();

    public List<KeyValue> getKeyValue() {
        return keyValue;
    }
}
