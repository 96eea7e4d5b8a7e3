// Stand-in for the search engine client: not the real product. Part of the expand answer encoding
// (see com.exalead.flea.FleaInputStream); each class reads itself and writes itself.
package com.exalead.search.internal.answer;

import java.util.ArrayList;
import java.util.List;

/** What one slice of the index reports with an answer. */
public class SliceInfo {
    public String instance;
    public int slice;
    public long internalGeneration;
    public long lastCommit;
    public String lastJobId;
    public List<Checkpoint> checkpoints = new ArrayList<>();
}
