// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.mercury.mami.indexing.v10;

/** The checkpoints of one target; ok is false when the target could not answer. */
public class IndexedCheckpoints {
    public boolean ok;
    private final Checkpoints checkpoints = new Checkpoints();

    public Checkpoints getCheckpoints() {
        return checkpoints;
    }
}
