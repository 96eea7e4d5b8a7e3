// Stand-in for the maker's vocabulary interfaces: not the real product. Only what the code calls.
package com.lanvebex.vocabulary_itfs;

import java.util.List;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IVocabularyAccess {
    List<IVocabulary> getAllVocabularies(Context context);

    String getNLSForValue(Context context, String vocabularyName, String predicateName, Locale locale) throws MatrixException;

    String getNLSForValue(Context context, String vocabularyName, String predicateName, String groupName, Locale locale) throws MatrixException;
}
