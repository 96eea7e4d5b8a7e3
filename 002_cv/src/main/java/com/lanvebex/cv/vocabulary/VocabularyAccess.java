package com.lanvebex.cv.vocabulary;

import com.lanvebex.cv.misc.Log;
import com.lanvebex.vocabulary_itfs.IVocabulary;
import com.lanvebex.vocabulary_itfs.IVocabularyAccess;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class provides access to the vocabulary_model module. It is to be used by optional consumers
 * of the vocabulary model. For instance, attribute indexers.
 *
 */
public class VocabularyAccess {
    private static final String className = VocabularyAccess.class.getSimpleName();

    /**
     * Instance created at class loading, null when the vocabulary module is not present.
     */
    private static transient VocabularyAccess instance = null;

    /**
     * Try and load the vocabulary module at runtime. If present, a VocabularyAccess instance is created.
     * It is set to null when not present.
     */
    static {
        // The implementation is looked up by class name, so this module works without
        // vocabulary_model on the class path. Catching Throwable also covers NoClassDefFoundError,
        // ClassCastException and constructor failures, all of which leave instance null.
        try {
            final Class<?> aVocabularyAccessClass = VocabularyAccess.class.getClassLoader().loadClass("com.lanvebex.vocabulary_model.VocabularyAccess");
            final IVocabularyAccess aVocabularyAccess = (IVocabularyAccess) aVocabularyAccessClass.newInstance();
            instance = new VocabularyAccess(aVocabularyAccess);
        } catch (Throwable ignore) {
            if (Log.startup.isTraceEnabled()) {
                Log.startup.trace("[{}] Unable to find vocabulary services", className, ignore);
            } else {
                Log.startup.trace("[{}] Unable to find vocabulary services - {}", className, ignore.getMessage());
            }
        }
    }

    /**
     * Get the vocabulary access server object.
     * @return the instance, or null if the vocabulary module is not present.
     */
    public static VocabularyAccess getVocabularyAccess() {
        // Callers must check for null. The value is fixed once this class is initialized.
        return instance;
    }

    // The optional instance of the vocabulary service
    private final IVocabularyAccess vocabularyAccess;

    /**
     * Private, so instances exist only through the static initializer.
     */
    private VocabularyAccess(final IVocabularyAccess aVocabularyAccess) {
        vocabularyAccess = aVocabularyAccess;
    }

    /**
     * Get NLS associated with predicate, if any
     * @param aContext a Context
     * @param aVocabularyName the vocabulary name in which the predicate is to be found
     * @param aPredicateName  name of the predicate for which the NLS is searched for
     * @param aLocale  a Locale instance for this predicate NLS. can be null
     * @return NLS associated with predicate, if any.
     */
    public String getNLSForValue(final Context aContext, final String aVocabularyName, final String aPredicateName, final Locale aLocale) {
        // A MatrixException gives null, the same as when no NLS is found. Unchecked exceptions
        // still propagate.
        try {
            return vocabularyAccess.getNLSForValue(aContext, aVocabularyName, aPredicateName, aLocale);
        } catch (final MatrixException ex) {
        }
        return null;
    }

    /**
     * Get NLS associated with predicate, if any
     * @param aContext a Context
     * @param aVocabularyName the vocabulary name in which the predicate is to be found
     * @param aPredicateName  name of the predicate for which the NLS is searched for
     * @param aGroupName a group name in which the predicate is to be found 
     * @param aLocale  a Locale instance for this predicate NLS. can be null
     * @return NLS associated with predicate, if any.
     */
    public String getNLSForValue(final Context aContext, final String aVocabularyName, final String aPredicateName, final String aGroupName, final Locale aLocale) {
        // Same error mapping as the overload above.
        try {
            return vocabularyAccess.getNLSForValue(aContext, aVocabularyName, aPredicateName, aGroupName, aLocale);
        } catch (final MatrixException ex) {
        }
        return null;
    }

    /**
     * Get a list of all the model's vocabularies
     * @param context a Context
     * @return a List of IVocabularies
     */
    public List<IVocabulary> getVocabularies(final Context context) {
        // Unlike the NLS lookups, nothing is caught here.
        return this.vocabularyAccess.getAllVocabularies(context);


    }

    /**
     *
     * @param context a Context
     * @param aVocabularies
     * @return list of string representing all  predicates across all vocabularies given as input
     */
    public List<String> getPredicatePaths(final Context context, final List<IVocabulary> aVocabularies) {

        // Paths from all vocabularies are concatenated in input order without removing duplicates.
        // An empty list gives an empty result.
        return aVocabularies.stream()
                            .flatMap(voc -> voc.getAllPredicatesPaths(context).stream())
                            .collect(Collectors.<String>toList());
    }

}
