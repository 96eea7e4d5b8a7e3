// Stand-in for the search engine client: not the real product. Part of the expand answer encoding
// (see com.exalead.flea.FleaInputStream); each class reads itself and writes itself.
package com.exalead.search.internal.answer;

import com.exalead.flea.FleaInputStream;
import com.exalead.flea.FleaOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Ends an answer: counts, context, stats, slices, the errors met and the number of paths found
 * (before any max_output_paths cut). The optional category synthesis follows it in the stream.
 */
public class AnswerFooter {
    public String searchContext;
    public long nmatches, nhits, first, last;
    public boolean estimated, autocorrected;
    public String ellql, queryASTJson;
    public SearchStats searchStats = new SearchStats();
    public SlicesInfo slicesInfo = new SlicesInfo();
    public final List<ExpandError> errors = new ArrayList<>();
    public long numPaths;
    public CategorySynthesis categorySynthesis;

    public AnswerFooter() {
    }

    public AnswerFooter(FleaInputStream in) throws IOException {
        searchContext = in.readString();
        nmatches = in.readLong();
        nhits = in.readLong();
        first = in.readLong();
        last = in.readLong();
        estimated = in.readBool();
        autocorrected = in.readBool();
        ellql = in.readString();
        queryASTJson = in.readString();
        searchStats = new SearchStats(in);
        slicesInfo = new SlicesInfo(in);
        for (int n = in.readInt(); n > 0; n--) {
            errors.add(new ExpandError(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString()));
        }
        numPaths = in.readLong();
    }

    public void write(FleaOutputStream out) {
        out.writeString(searchContext);
        out.writeLong(nmatches);
        out.writeLong(nhits);
        out.writeLong(first);
        out.writeLong(last);
        out.writeBool(estimated);
        out.writeBool(autocorrected);
        out.writeString(ellql);
        out.writeString(queryASTJson);
        searchStats.write(out);
        slicesInfo.write(out);
        out.writeLong(errors.size());
        for (ExpandError e : errors) {
            out.writeLong(e.code);
            out.writeLong(e.severity);
            out.writeString(e.genericMessage);
            out.writeString(e.contextMessage == null ? null : e.contextMessage.toString());
            out.writeString(e.additionalMessage);
        }
        out.writeLong(numPaths);
    }
}
