// Stand-in for the search engine client: not the real product. Part of the expand answer encoding
// (see com.exalead.flea.FleaInputStream); each class reads itself and writes itself.
package com.exalead.search.internal.answer;

import com.exalead.flea.FleaInputStream;
import com.exalead.flea.FleaOutputStream;
import com.exalead.searchapi.xmlv10.client.Meta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The metas an answer's hits may carry: a hit names its metas by their index here. */
public class MetaMapping {
    public final List<String> names = new ArrayList<>();
    public final List<Meta.MetaType> types = new ArrayList<>();

    public MetaMapping() {
    }

    MetaMapping(FleaInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            names.add(in.readString());
            types.add(Meta.MetaType.values()[in.readInt()]);
        }
    }

    /** The index of the meta, added with this type when new. */
    public int index(String name, Meta.MetaType type) {
        int i = names.indexOf(name);
        if (i >= 0) return i;
        names.add(name);
        types.add(type);
        return names.size() - 1;
    }

    void write(FleaOutputStream out) {
        out.writeLong(names.size());
        for (int i = 0; i < names.size(); i++) {
            out.writeString(names.get(i));
            out.writeLong(types.get(i).ordinal());
        }
    }
}
