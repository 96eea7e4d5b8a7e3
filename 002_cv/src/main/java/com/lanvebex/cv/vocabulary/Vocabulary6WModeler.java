/*
 * Keeps, per tenant, the predicate lineages and active vocabulary names read through
 * VocabularyAccess, rebuilding them when resolveLineage sees a config.xml hash different from the
 * cached one. A rebuild fills a fresh staging TenantCache and swaps it into tenantCaches with one
 * put, so callers holding the previous entry keep reading its unchanged maps. The first rebuild
 * for a tenant runs on a joined thread so that caller waits for the data; later ones go to
 * CacheUpdater while callers keep getting the old lineages. extractSixwFields reads config.xml
 * sixw attributes only to log predicates missing on either side.
 */
package com.lanvebex.cv.vocabulary;

import com.lanvebex.cv.misc.Log;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.vocabulary_itfs.IVocabulary;
import com.matrixone.search.index.config.BOIndexedType;
import com.matrixone.search.index.config.DataModelConfig;
import com.matrixone.search.index.config.Field;
import com.matrixone.search.index.config.IndexedVault;
import com.matrixone.search.index.config.RelIndexedType;
import com.matrixone.search.index.config.Taxonomy;
import com.matrixone.search.index.flattening.AggregationRuleDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

public class Vocabulary6WModeler extends Vocabulary implements Vocabulary6WVocabWS.Alternative {

    private final static String className = Vocabulary6WModeler.class.getSimpleName();
    /**
     * As a regex this matches one backslash, so a path a\b\voc:p splits into three elements.
     */
    private final static String SEPARATOR_SLASH = "\\\\";
 
    /**
     * A finished rebuild replaces a tenant's entry whole rather than filling its maps in place.
     */
    private final ConcurrentHashMap<String, TenantCache> tenantCaches = new ConcurrentHashMap<String,TenantCache>();

    private TenantCache tenantCache(Context context) {
        final String tenant = MatrixUtils.getTenant(context, "__global__");
        return tenantCaches.computeIfAbsent(tenant, _tenant -> new TenantCache(_tenant));
    }

    private class TenantCache {
        final String tenant;
        /**
         * The lock is handed on to every clone, so refreshes for one tenant stay serialized across
         * replaced entries.
         */
        private Object lock;
        TenantCache(String tenant) {
            this.tenant = tenant;
            this.lock = new Object();
        }
        volatile Map<String, String[]> lineages = new LinkedHashMap<String, String[]>();
        volatile String configXmlHash = null;
        volatile boolean upgraded = false;
        volatile Set<String> vocabularyNames = new HashSet<>();
        /**
         * The copy keeps hash, upgraded flag and lock but starts with new empty lineage and name
         * containers, so the rebuild never writes into collections that readers of the published
         * entry are using.
         */
        public TenantCache clone() {
            Set<String> stagingVocs = new HashSet<>();
            Map<String, String[]> stagingLineages = new HashMap<>();
            TenantCache clone = new TenantCache(tenant);
            clone.configXmlHash = this.configXmlHash;
            clone.upgraded = this.upgraded;
            clone.lineages = stagingLineages;
            clone.vocabularyNames = stagingVocs;
            clone.lock = this.lock;
            return clone;
        }
    }
    
    public Vocabulary6WModeler() {
        // Construction fails with a NullPointerException when no vocabulary access is available,
        // instead of failing later inside a rebuild.
        Objects.requireNonNull(VocabularyAccess.getVocabularyAccess(), "Vocabulary6WModeler requires IVocabularyAccess");
    }

    @Override
    public boolean wasUpgraded(Context context) {
        TenantCache tenant_cache = tenantCache(context);
        try {
            return tenant_cache.upgraded;
        } finally {
            tenant_cache.upgraded = false;
        }
    }

    protected Collection<? extends String> getVocabularyNames(Context context, 
            DataModelConfig dataModelCfg, String configXmlHash) {
        // Called first so a needed refresh starts before the names are read; the entry is looked
        // up again because a first load may have replaced it.
        resolveLineage(context, dataModelCfg, configXmlHash);
        return tenantCache(context).vocabularyNames;
    }
    
    /**
     * Set when the vocab_cache environment variable exists, whatever its value, and then forces a
     * rebuild on every resolveLineage call.
     */
    private static final boolean AlWAYS_REFRESH_CACHE = System.getenv("vocab_cache") != null;
    
    @Override
    public Map<String, String[]> resolveLineage(Context context, DataModelConfig dataModelCfg, String configXmlHash) {
        TenantCache tenant_cache = tenantCache(context);
        // A null config or hash never triggers a rebuild and just returns the cached lineages.
        // While a background rebuild runs, the published hash is still the old one, so further
        // calls keep asking and CacheUpdater turns them away.
        if ( AlWAYS_REFRESH_CACHE || (dataModelCfg != null && configXmlHash != null && !Objects.equals(tenant_cache.configXmlHash, configXmlHash)) ) {
            // we need to update vocabulary cache !
            synchronized (tenant_cache.lock) { 
                // Checked again under the lock against the current map entry, since another thread
                // may have published a rebuild while this one waited.
                if ( AlWAYS_REFRESH_CACHE || (dataModelCfg != null && configXmlHash != null && !Objects.equals(tenantCache(context).configXmlHash, configXmlHash)) ) {

                    final TenantCache _tenant_cache = tenant_cache;
                    Runnable updateCacheTask = new Runnable() {
                        public void run() {
                            try (Context frameContext = context.getFrameContext()) {
                                // do not mutate cache directly, because readers may be already there...
                                // lets build the staging cache content...
                                TenantCache stagingCache = _tenant_cache.clone();
                                long t0 = System.currentTimeMillis();
                                Log.startup("[%s][%s] Updating vocabulary cache for cfg.xml hash [%s] (previous hash [%s]), cache object (%s)",
                                        className, stagingCache.tenant, configXmlHash, stagingCache.configXmlHash, String.valueOf(System.identityHashCode(stagingCache)));
                                String previousHash = stagingCache.configXmlHash;

                                Map<String, String[]> lineages = new LinkedHashMap<>();
                                // Marking the staging copy upgraded makes wasUpgraded report true
                                // once after it is published.
                                stagingCache.upgraded = true;
                                stagingCache.configXmlHash = configXmlHash;
                                List<String> vocNamesCache = new ArrayList<>();
                                //fetch all available vocabularies with their name 
                                List<IVocabulary> vocabularies = VocabularyAccess.getVocabularyAccess().getVocabularies(frameContext);
                                for (IVocabulary vocabulary : vocabularies) {
                                    // Lower-cased with Locale.ROOT so names match the lower-cased
                                    // prefixes of predicate names below.
                                    String vocName = vocabulary.getVocabularyName(frameContext).toLowerCase(Locale.ROOT);
                                    Log.startup("[%s][%s] Vocabulary %s found", className, stagingCache.tenant, vocName);
                                    vocNamesCache.add(vocName);
                                }
                                Set<String> vocsInScopeCache = new HashSet<>();

                                //find their predicates
                                List<String> predicates = VocabularyAccess.getVocabularyAccess().getPredicatePaths(frameContext, vocabularies);
                                for (String predicatePath : predicates) {
                                    //gather lineage
                                    String[] lineageSplit = predicatePath.split(SEPARATOR_SLASH);
                                    Log.startupTrace("[%s][%s] Predicate %s found", className, stagingCache.tenant, predicatePath);
                                    // The key is the last path element lower-cased and the whole
                                    // split path is the lineage: a\b\Voc:P gives key voc:p with a
                                    // three-element lineage.
                                    String predicateName = lineageSplit[lineageSplit.length - 1].toLowerCase(Locale.ROOT);
                                    //check if vocabulary had some semantics impact, i.e. if a predicate is attached to it
                                    if (predicateName.contains(":")) {
                                        String currentVoc = predicateName.substring(0, predicateName.indexOf(":"));
                                        // A vocabulary counts as active only when some predicate's
                                        // prefix before the first colon names it; Set.add
                                        // returning false keeps each from being logged twice.
                                        if (vocNamesCache.contains(currentVoc) && vocsInScopeCache.add(currentVoc)) {
                                            Log.startup("[%s][%s] Active vocabulary %s found", className, stagingCache.tenant, currentVoc);
                                        }
                                    }
                                    // A repeated predicate name overwrites the earlier lineage but
                                    // keeps its first place in the insertion order.
                                    lineages.put(predicateName, lineageSplit);
                                }
                                
                                Set<String> cfgPredicates = extractSixwFields(frameContext, dataModelCfg);
                                for (String predicateName : lineages.keySet() ) {
                                    // Removing each match from the config set leaves only
                                    // predicates that config.xml has and the vocabulary lacks,
                                    // logged next; none of this changes the cache.
                                    if ( !cfgPredicates.remove(predicateName) ) {
                                        Log.startupTrace("[%s][%s] Predicate %s available in vocabulary but missing in config.xml", className, stagingCache.tenant, predicateName);
                                    }
                                }
                                for (String predicateName : cfgPredicates ) {
                                    Log.startupTrace("[%s][%s] Predicate %s available in config.xml but missing in vocabulary", className, stagingCache.tenant, predicateName);
                                }
                                // provide fresh predicates
                                stagingCache.lineages = lineages;
                                stagingCache.vocabularyNames.addAll(vocsInScopeCache);
                                Log.startup("[%s][%s] Updating vocabulary cache for cfg.xml hash [%s] (previous hash [%s]), cache object (%s) took %s ms under lock.",
                                        className, stagingCache.tenant, configXmlHash, previousHash, String.valueOf(System.identityHashCode(stagingCache)), String.valueOf(System.currentTimeMillis()-t0));
                                // now overwrite this cache entry at once if all runs well !
                                if ( !stagingCache.lineages.isEmpty() && ! vocsInScopeCache.isEmpty() /* only publish a non-empty cache */ ) {
                                	// One put swaps the entry; callers already holding the
                                	// previous TenantCache keep its maps.
                                	Vocabulary6WModeler.this.tenantCaches.put(stagingCache.tenant, stagingCache);
                                }
                                Log.startup(stagingCache.vocabularyNames.toString());
                            } catch (MatrixException e) {
                                Log.startup.error("Failure to update vocabulary cache !", e);
                            }
                        }
                    };
                    // The caller holds the lock until the joined thread ends; that thread never
                    // takes this lock, so there is no deadlock, but other callers for this tenant
                    // wait for the first load.
                    if (tenant_cache.configXmlHash==null) { // startup !
                        // on first load, populate the cache synchronously
                        try {
                            Thread t = new Thread(updateCacheTask);
                            t.start();
                            t.join();
                            // Read again so the caller gets the freshly published entry, or the
                            // unchanged one if nothing was published.
                            tenant_cache = tenantCache(context);
                        } catch (InterruptedException e) {
                            Log.startup("Failure to populate vocabulary cache on startup !", e);
                        }
                    } else {
                        // The caller gets the current lineages at once; new ones appear only after
                        // the task publishes them, and a request made while CacheUpdater is busy
                        // is dropped.
                        CacheUpdater.requestCacheUpdate(updateCacheTask);
                    }
                }
            }
        }
        return tenant_cache.lineages;
    }


    /**
     * Maps lower-cased sixw name to field, ignoring fields that are null, lack attributes, are SDC
     * or SXI only, or have a blank sixw.
     */
    private static Map<String,Field> extractSixwField(Map<String,Field> fields,Field field) {
        if (field == null || field.getAttributes() == null ) {
            return fields;
        }
        if (field.isOnlyForSDC() || field.isOnlyForSXI()) {
            return fields;
        }
        String sixw = StringUtils.safeString(field.getSixw()).toLowerCase(Locale.ROOT);
        if (StringUtils.isNullOrBlank(sixw)) {
            return fields;
        }
        // parametric or taxonomy fields are kept, a RAM-based one replaces an earlier one
        if ( field.isParametric() || field.isTaxonomy() ) {
            // A plain field stores null, and a stored null is never replaced since the key is
            // present and the value is null, so any plain field sharing a sixw excludes it
            // whatever the order; among parametric or taxonomy fields a RAM-based one replaces the
            // stored one.
            if ( !fields.containsKey(sixw) || ( fields.get(sixw) != null && field.isRamBased()) ) {
                fields.put(sixw, field);
            }
        } else {
            fields.put(sixw, null);
        }
        return fields;
    }

    /**
     * Walks each vault's business object and relationship fields, taxonomies and aggregation
     * rules, then keeps only sixw names held by parametric or taxonomy fields; dataModelCfg must
     * be non-null.
     */
    private static Set<String> extractSixwFields(Context context, DataModelConfig dataModelCfg) {
        Map<String, Field> fields = new HashMap<>();
        for (IndexedVault vault: dataModelCfg.indexedVaults()) {
            for (BOIndexedType boIndexedType : vault.getIndexedBOTypes()) {
                for (Field field : boIndexedType.indexedFields()) {
                    extractSixwField(fields, field);
                }
            }
            for (RelIndexedType relIndexedType : vault.getIndexedRelTypes()) {
                for (Field field : relIndexedType.indexedFields()) {
                    extractSixwField(fields, field);
                }
            }
            for (Taxonomy field : vault.taxonomies()) {
                extractSixwField(fields, field);
            }
            for ( AggregationRuleDefinition aRule : vault.getAggregationRules() ) {
                extractSixwField(fields, aRule.toField());
            }
        }
        for (Iterator<Field> iterator = fields.values().iterator(); iterator.hasNext();) {
            Field theField = iterator.next();
            if (theField == null || theField.getAttributes() == null ) {
                iterator.remove();
                continue;
            }
            String sixw = StringUtils.safeString(theField.getSixw()).toLowerCase(Locale.ROOT);
            // fields without a sixw attribute are dropped
            if (StringUtils.isNullOrBlank(sixw)) {
                iterator.remove();
                continue;
            }
            if (theField.isParametric() || theField.isTaxonomy()) {
                continue;
            }
            iterator.remove();
        }
        // The key set is a live view, so the caller's remove calls take keys out of this map
        // rather than out of a copy.
        return fields.keySet();
    }

}
