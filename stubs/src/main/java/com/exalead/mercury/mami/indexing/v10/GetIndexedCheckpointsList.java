// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.mercury.mami.indexing.v10;

/** Asks the indexed checkpoints of one search target. */
public class GetIndexedCheckpointsList {
    private String target;

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }
}
