// Stand-in for the search engine client: not the real product. Part of the expand answer encoding
// (see com.exalead.flea.FleaInputStream); each class reads itself and writes itself.
package com.exalead.search.internal.answer;

import com.exalead.flea.FleaInputStream;
import com.exalead.flea.FleaOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One hit: ids, score, metas (by meta mapping index), infos and, per facet, its category paths. */
public class FullHit {
    public long did;
    public int slice;
    public long score;
    public String url, source, buildGroup;
    public final Map<Integer, List<String>> metas = new LinkedHashMap<>();
    public final Map<String, String> infos = new LinkedHashMap<>();
    public final Map<String, List<String>> categories = new LinkedHashMap<>();

    public FullHit() {
    }

    public FullHit(FleaInputStream in) throws IOException {
        did = in.readLong();
        slice = in.readInt();
        score = in.readLong();
        url = in.readString();
        source = in.readString();
        buildGroup = in.readString();
        for (int n = in.readInt(); n > 0; n--) metas.put(in.readInt(), in.readStrings());
        for (int n = in.readInt(); n > 0; n--) infos.put(in.readString(), in.readString());
        for (int n = in.readInt(); n > 0; n--) categories.put(in.readString(), in.readStrings());
    }

    public void write(FleaOutputStream out) {
        out.writeLong(did);
        out.writeLong(slice);
        out.writeLong(score);
        out.writeString(url);
        out.writeString(source);
        out.writeString(buildGroup);
        out.writeLong(metas.size());
        metas.forEach((k, v) -> {
            out.writeLong(k);
            out.writeStrings(v);
        });
        out.writeLong(infos.size());
        infos.forEach((k, v) -> {
            out.writeString(k);
            out.writeString(v);
        });
        out.writeLong(categories.size());
        categories.forEach((k, v) -> {
            out.writeString(k);
            out.writeStrings(new ArrayList<>(v));
        });
    }
}
