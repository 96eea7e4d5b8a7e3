// Stand-in for the search engine client: not the real product. Part of the expand answer encoding
// (see com.exalead.flea.FleaInputStream); each class reads itself and writes itself.
package com.exalead.search.internal.answer;

import com.exalead.flea.FleaInputStream;
import com.exalead.flea.FleaOutputStream;
import com.exalead.searchapi.xmlv10.client.SynthesisCategory;
import com.exalead.searchapi.xmlv10.client.SynthesisCategoryGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The facets of an expand answer. Written flat ("derecursive"): per group its id, root and the number
 * of categories, then each category as title, count and number of direct children, depth first.
 */
public class CategorySynthesis {
    public final List<SynthesisCategoryGroup> groups = new ArrayList<>();

    public static CategorySynthesis deserializeDerecursive(FleaInputStream in) throws IOException {
        CategorySynthesis cs = new CategorySynthesis();
        for (int n = in.readInt(); n > 0; n--) {
            SynthesisCategoryGroup g = new SynthesisCategoryGroup(in.readString(), in.readString());
            readChildren(in, g.getCategories(), in.readInt());
            cs.groups.add(g);
        }
        return cs;
    }

    private static void readChildren(FleaInputStream in, List<SynthesisCategory> into, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            SynthesisCategory c = new SynthesisCategory(in.readString(), in.readLong());
            readChildren(in, c.getCategories(), in.readInt());
            into.add(c);
        }
    }

    public void write(FleaOutputStream out) {
        out.writeLong(groups.size());
        for (SynthesisCategoryGroup g : groups) {
            out.writeString(g.getId());
            out.writeString(g.getRoot());
            writeChildren(out, g.getCategories());
        }
    }

    private static void writeChildren(FleaOutputStream out, List<SynthesisCategory> cats) {
        out.writeLong(cats.size());
        for (SynthesisCategory c : new ArrayList<>(cats)) {
            out.writeString(c.getTitle());
            out.writeLong(c.getCount());
            writeChildren(out, c.getCategories());
        }
    }
}
