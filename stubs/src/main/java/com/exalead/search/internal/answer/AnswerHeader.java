// Stand-in for the search engine client: not the real product. Part of the expand answer encoding
// (see com.exalead.flea.FleaInputStream); each class reads itself and writes itself.
package com.exalead.search.internal.answer;

import com.exalead.flea.FleaInputStream;
import com.exalead.flea.FleaOutputStream;

import java.io.IOException;

/** Starts an answer: a version number, then the meta mapping. */
public class AnswerHeader {
    static final int VERSION = 1;

    public final MetaMapping metaMapping;

    public AnswerHeader(FleaInputStream in) throws IOException {
        int version = in.readInt();
        if (version != VERSION) throw new IOException("unknown answer version " + version);
        metaMapping = new MetaMapping(in);
    }

    public static void write(FleaOutputStream out, MetaMapping mapping) {
        out.writeLong(VERSION);
        mapping.write(out);
    }
}
