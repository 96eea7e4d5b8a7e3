/*
 * Defines a source of predicate lineages, a map from predicate name to its path array, plus static
 * helpers that merge a list of such sources. In each merge the list order is the priority:
 * findPredicateLineage returns the first non-empty match and getPredicateLineages hides a
 * predicate already offered by an earlier source. wasUpgraded and getVocabularyNames let callers
 * ask whether any source rebuilt its data and which vocabulary names the sources cover.
 */
package com.lanvebex.cv.vocabulary;

import static com.lanvebex.federated_search.utils.CollectionUtils.first;
import static com.lanvebex.federated_search.utils.CollectionUtils.nonNullList;
import static com.lanvebex.federated_search.utils.CollectionUtils.nonNullMap;

import com.matrixone.search.index.config.DataModelConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;

import matrix.db.Context;

public abstract class Vocabulary {

    /**
     * Implementations may return null; findPredicateLineage then skips that source.
     */
    public abstract Map<String,String[]> resolveLineage(Context context, DataModelConfig dataModelCfg, String configXmlHash);
    protected abstract Collection<? extends String> getVocabularyNames(Context context, DataModelConfig dataModelCfg, String configXmlHash);

    /*
     * Tells whether the vocabulary was upgraded; never by default.
     */
    public boolean wasUpgraded(Context context) { return false; }

    public static Set<String> getAllKnownVocabularies(Context context, DataModelConfig dataModelCfg, String configXmlHash, List<Vocabulary> background) {
        Set<String> vocs = new HashSet<String>();
        for ( Vocabulary fst : nonNullList(background) ) {
            vocs.addAll(fst.getVocabularyNames(context,dataModelCfg, configXmlHash));
        }
        return vocs;
    } 
    
    /**
     * Example: with sources A then B, where A maps "p" to an empty array and B maps it to a
     * two-element path, A is passed over and B's array is returned; null means no source has a
     * non-empty lineage.
     */
    public static String[] findPredicateLineage(Context context, DataModelConfig dataModelCfg, String configXmlHash, List<Vocabulary> background, String predicate) {
        for ( Vocabulary fst : nonNullList(background) ) {
            Map<String,String[]> l = fst.resolveLineage(context,dataModelCfg, configXmlHash);
            if ( l == null ) {
                continue;
            }
            String[] lineage = l.get(predicate);
            if ( lineage != null && lineage.length > 0 ) {
                return lineage;
            }
        }
        return null;
    }
    
    /**
     * Every source's map is resolved once, here, before the iterator exists, and backgrounds must
     * not be null because it is looped over directly.
     */
    public static Iterator<Entry<String, String[]>> getPredicateLineages(Context context, DataModelConfig dataModelCfg, String configXmlHash, List<Vocabulary> backgrounds) {
        List<Map<String, String[]>> lineages = new ArrayList<>();
        for ( Vocabulary background : backgrounds ) {
            lineages.add(nonNullMap(background.resolveLineage(context,dataModelCfg,configXmlHash)));
        }
        return new Iterator<Map.Entry<String,String[]>>() {
            Map.Entry<String, String[]> next = null;
            Iterator<Entry<String, String[]>> lineageIt = first(lineages, Collections.<String, String[]>emptyMap()).entrySet().iterator();
            int lineagePos = 0;
            // Example: for maps {a,b} then {b,c}, the second map's b is found in the first, so the
            // iteration yields a, b, c with each key once.
            private boolean wasFound(Entry<String, String[]> x) {
                for (int i = 0; i < lineagePos; i++) {
                    if ( lineages.get(i).containsKey(x.getKey()) ) {
                        return true;
                    }
                }
                return false;
            }
            @Override
            public boolean hasNext() {
                // The loop only advances while nothing is held, so repeated hasNext calls return
                // the same pending entry instead of skipping one.
                while ( next == null ) {
                    if (!lineageIt.hasNext()) {
                        if (lineagePos + 1 >= lineages.size()) {
                            break;
                        } else {
                            lineageIt = lineages.get(++lineagePos).entrySet().iterator();
                        }
                    } else {
                        next = lineageIt.next();
                        if (wasFound(next)) { // skip predicates already provided by an earlier vocabulary
                            next = null;
                        }
                    }
                }
                return next != null;
            }
            @Override
            public Entry<String, String[]> next() {
                // next relies on a prior hasNext that returned true to load the entry; called
                // alone it throws even if entries remain.
                if (next == null) 
                    throw new NoSuchElementException();
                try {
                    return next;
                } finally {
                    next = null;
                }
            }
        };
    }

    private static boolean _STARTUP = true;
    public static boolean wasUpgraded(Context context, List<Vocabulary> background) {
        // the very first call always reports an upgrade
        if ( _STARTUP ) {
            // The flag is checked again inside the lock so that two first callers cannot both get
            // the startup true.
            synchronized (Vocabulary.class) {
                if ( _STARTUP == true ) {
                    _STARTUP = false;
                    return true;
                }
            }
        }
        boolean r = false;
        // The loop does not stop at the first true: each source's wasUpgraded is called, so every
        // source clears its own flag in the same pass.
        for ( Vocabulary background1 : background ) {
            if ( background1.wasUpgraded(context) ) {
                r = true;
            }
        }
        return r;
    }

    public static Iterator<String> getPredicates(final Context context, final DataModelConfig dataModelCfg, final String configXmlHash, 
            final List<Vocabulary> vocabularies) {
        return new Iterator<String>() {
            // Created with this iterator, so all sources are resolved when getPredicates is
            // called, not on first use.
            Iterator<Entry<String,String[]>> lineagesIt = getPredicateLineages(context, dataModelCfg, configXmlHash, vocabularies);

            @Override
            public boolean hasNext() {
                return lineagesIt.hasNext();
            }

            @Override
            public String next() {
                return lineagesIt.next().getKey();
            }};
    }
}
