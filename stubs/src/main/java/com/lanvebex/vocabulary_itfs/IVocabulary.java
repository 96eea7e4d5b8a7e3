// Stand-in for the maker's vocabulary interfaces: not the real product. Only what the code calls.
package com.lanvebex.vocabulary_itfs;

import java.util.List;

import matrix.db.Context;

public interface IVocabulary {
    String getVocabularyName(Context context);

    List<String> getAllPredicatesPaths(Context context);
}
