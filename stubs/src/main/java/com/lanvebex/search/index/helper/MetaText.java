// Stand-in for the maker's search-indexing library: not the real product. Shared by the stand-in
// readers of the relation and link metas.
package com.lanvebex.search.index.helper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The text form of the relation and link metas: whitespace-separated words, entries separated by
 * the word {@code Sep}, values URL-encoded so that each is one word.
 */
final class MetaText {
    static final String SEP = "Sep";

    private MetaText() {
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String decode(String word) {
        return URLDecoder.decode(word, StandardCharsets.UTF_8);
    }

    /** The entries of a meta value, each as its list of words; empty entries are skipped. */
    static List<List<String>> entries(String value) {
        List<List<String>> entries = new ArrayList<>();
        List<String> current = new ArrayList<>();
        for (String word : value == null ? List.<String>of() : Arrays.asList(value.trim().split("\\s+"))) {
            if (word.equals(SEP)) {
                if (!current.isEmpty()) entries.add(current);
                current = new ArrayList<>();
            } else if (!word.isEmpty()) {
                current.add(word);
            }
        }
        if (!current.isEmpty()) entries.add(current);
        return entries;
    }
}
