// Stand-in for the search engine client: not the real product. Part of the expand answer encoding
// (see com.exalead.flea.FleaInputStream); each class reads itself and writes itself.
package com.exalead.search.internal.answer;

import com.exalead.flea.FleaInputStream;
import com.exalead.flea.FleaOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The slices that answered. */
public class SlicesInfo {
    public List<SliceInfo> sliceInfos = new ArrayList<>();

    public SlicesInfo() {
    }

    SlicesInfo(FleaInputStream in) throws IOException {
        for (int n = in.readInt(); n > 0; n--) {
            SliceInfo si = new SliceInfo();
            si.instance = in.readString();
            si.slice = in.readInt();
            si.internalGeneration = in.readLong();
            si.lastCommit = in.readLong();
            si.lastJobId = in.readString();
            for (int c = in.readInt(); c > 0; c--) si.checkpoints.add(new Checkpoint(in.readString(), in.readString()));
            sliceInfos.add(si);
        }
    }

    void write(FleaOutputStream out) {
        out.writeLong(sliceInfos.size());
        for (SliceInfo si : sliceInfos) {
            out.writeString(si.instance);
            out.writeLong(si.slice);
            out.writeLong(si.internalGeneration);
            out.writeLong(si.lastCommit);
            out.writeString(si.lastJobId);
            out.writeLong(si.checkpoints.size());
            for (Checkpoint c : si.checkpoints) {
                out.writeString(c.key);
                out.writeString(c.value);
            }
        }
    }
}
