// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.expandapi;

import com.exalead.flea.FleaInputStream;
import com.exalead.search.internal.answer.AnswerFooter;
import com.exalead.search.internal.answer.AnswerHeader;
import com.exalead.search.internal.answer.ExpandError;
import com.exalead.search.internal.answer.FullHit;
import com.exalead.search.internal.answer.SearchStats;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.exalead.searchapi.xmlv10.client.SynthesisCategoryGroup;
import com.exalead.searchapi.xmlv10.client.results.fleaimpl.HitImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a streamed expand answer (the encoding of com.exalead.flea) and hands each hit, path, error
 * and facet of the category synthesis to the processor, in stream order, inside the constructor.
 */
public class FleaExpandAnswerParser {

    /** Receives the records of an expand answer. */
    public interface ExpandWithSynthesisProcessor {
        void processHit(Hit hit);

        void processPath(Path path);

        void processError(ExpandError error);

        void processCategorySynthesis(SynthesisCategoryGroup group);
    }

    /** One path: the dids of its hits from the root down; maybe when the engine could not decide it. */
    public static class Path {
        private final int[] path;
        private final boolean maybe;

        public Path(int[] path, boolean maybe) {
            this.path = path;
            this.maybe = maybe;
        }

        public int[] getPath() {
            return path;
        }

        public boolean getMaybe() {
            return maybe;
        }
    }

    private final AnswerFooter footer;

    public FleaExpandAnswerParser(SearchQuery query, InputStream stream, ExpandWithSynthesisProcessor processor) throws IOException {
        FleaInputStream in = new FleaInputStream(stream);
        AnswerHeader header = new AnswerHeader(in);
        while (true) {
            int b = in.read();
            if (b == 1) {
                processor.processHit(new HitImpl(new FullHit(in), header.metaMapping));
            } else if (b == 3) {
                boolean maybe = in.readCodedTag() != 0;
                processor.processPath(new Path(in.readIntarrayField(), maybe));
            } else if (b == 0) {
                break;
            } else {
                throw new IOException("Unexpected continuation byte: " + b);
            }
        }
        footer = new AnswerFooter(in);
        for (ExpandError e : footer.errors) processor.processError(e);
        if (in.read() > 0) {
            for (SynthesisCategoryGroup g : com.exalead.search.internal.answer.CategorySynthesis.deserializeDerecursive(in).groups) {
                processor.processCategorySynthesis(g);
            }
        }
        in.close();
    }

    /** The number of paths the expansion found, also when max_output_paths kept them from the answer. */
    public long getNumPaths() {
        return footer.numPaths;
    }

    public Map<String, String> getStats() {
        Map<String, String> stats = new HashMap<>();
        SearchStats s = footer.searchStats;
        stats.put("status", switch (s.status) {
            case 0 -> "ok";
            case 1 -> "error";
            case 2 -> "timeout";
            default -> "limited";
        });
        stats.put("totalTime", String.valueOf(s.totalTime));
        stats.put("nmatches", String.valueOf(footer.nmatches));
        stats.put("nhits", String.valueOf(footer.nhits));
        return stats;
    }
}
