package com.lanvebex.cv.vocabulary;

import com.lanvebex.cv.CVServletAnyAuthenticatedRequest;
import com.lanvebex.cv.HttpInvoker;
import com.lanvebex.cv.Registry;
import com.lanvebex.cv.misc.Log;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.federated_search.exceptions.CASException;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.registry.client.RegistryClientException;
import com.matrixone.search.index.config.Config;
import com.matrixone.search.index.config.DataModelConfig;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.slf4j.Logger;

/**
 * The current implementation performs a WS call to 6WVocab.
 * However this might evolve and rely on an embedded vocabulary management. Such TODO can be tracked via the 'Alternative' interface.
 *
 */
public class Vocabulary6WVocabWS extends Vocabulary implements CVServletAnyAuthenticatedRequest {
    private static final String className = Vocabulary6WVocabWS.class.getSimpleName();

    /**
     * Backslash separator, as a regex.
     */
    private static final String SEPARATOR_SLASH = "\\\\";
    /**
     * Forward slash separator.
     */
    private static final String SEPARATOR_FORWARD_SLASH = "/";

    /**
     * 6WVocab lineage WS URLs.
     */
    private static final String LINEAGEWS = "/resources/6WVocab/access/#vocab#/PredicateLineages";

    /**
     * The caches are per MatrixOne tenant.
     */
    private final ConcurrentHashMap<String, TenantCache> tenantCaches = new ConcurrentHashMap<>();

    /*
    * loading vocabulary names at initialization
	 */
    public static final String VOCAB_INFO_MAIN_ARRAY_KEY = "vocabularyInfo";
    private static final String NAME_KEY = "name";
    @SuppressWarnings({"unused"})
    private static final String NAMESPACE_KEY = "namespace";
    @SuppressWarnings({"unused"})
    private static final String NLSNAME_KEY = "nlsName";
    @SuppressWarnings({"unused"})
    private static final String PREQ_ARRAY_KEY = "prereq";

    /**
     * TODO : Marker interface to reference potential alternative vocabulary sources.
     */
    interface Alternative {
    }

    /**
     * Per-tenant state. Prev starts as null and Next as the startup marker, so the two differ and
     * the first authenticated request for a tenant triggers a load.
     */
    private class TenantCache {
        /**
         * Marks that no hash has been supplied yet. While Next holds it, isUpToDate asks the
         * search index Config for the hash itself.
         */
        private static final String STARTUP_VALUE = "startup_default_value";

        private final String tenant;

        /**
         * Keys are the lower-cased last segment of each path, values the split path. Entries are
         * added or overwritten but never removed here, so predicates from an earlier cfg.xml hash
         * remain. Insertion order is kept.
         */
        private final Map<String /* Predicate name */, String[] /* Parsed Predicate path*/> lineages = Collections.synchronizedMap(new LinkedHashMap<>());
        /**
         * Like the lineage map, this set only ever grows.
         */
        private final Set<String /* Vocabulary names */> vocabularyNames = ConcurrentHashMap.newKeySet();

        /**
         * Previous cfg xml hash.
         */
        private volatile String configXmlHashPrev = null;
        /**
         * Next cfg.xml hash. When it's up to date with configXmlHashPrev, there is nothing to do.
         */
        private volatile String configXmlHashNext = STARTUP_VALUE;

        /**
         * Whether upgraded and wasUpgraded() wasn't called since.
         */
        private volatile boolean upgraded = false;

        /**
         * @param tenant the MatrixOne tenant using this cache
         */

        TenantCache(final String tenant) {
            this.tenant = tenant;
        }

        /**
         * Whether cache is up to date.
         * <p/>
         * Computes hash of cfg.xml only while no hash was provided yet.
         *
         * @param context current Context
         * @return true if cache upgrade isn't required
         * @throws MatrixException on search index configuration module failure
         */
        boolean isUpToDate(final Context context) throws MatrixException {
            // Used only until resolveLineage supplies a hash. After that the hash given by the
            // caller is kept, even if Config would now report another.
            if (configXmlHashNext.equals(STARTUP_VALUE)) {
                configXmlHashNext = Config.getInstance(context).getConfigXmlHash();
            }
            // Objects.equals lets the initial null Prev be compared without a
            // NullPointerException.
            return Objects.equals(configXmlHashPrev, configXmlHashNext);
        }
    }

    private TenantCache tenantCache(final Context context) {

        final String tenant = MatrixUtils.getTenant(context, "__global__");

        // computeIfAbsent on the ConcurrentHashMap creates at most one TenantCache per tenant,
        // even under concurrent requests.
        return this.tenantCaches.computeIfAbsent(tenant, TenantCache::new);
    }

    /**
     * Records the cfg.xml hash and returns vocabulary name set.
     *
     * @param context         current Context
     * @param config          cfg.xml containing list of predicates to index
     * @param configXmlHash   cfg.xml hash
     * @return vocabulary name set
     */
    @Override
    protected Collection<? extends String> getVocabularyNames(final Context context, final DataModelConfig config, final String configXmlHash) {
        // This only records the hash as the next target. The names are fetched later by
        // onAuthenticatedRequest, so an early call may return an empty set.
        this.resolveLineage(context, config, configXmlHash);
        // Returns the live set, not a copy, so later refreshes add to what the caller holds.
        return this.tenantCache(context).vocabularyNames;
    }

    /**
     * Whether upgraded since last check. Reset on check.
     *
     * @param context  current Context
     * @return true if upgraded
     */
    @Override
    public boolean wasUpgraded(final Context context) {
        final TenantCache cache = this.tenantCache(context);
        try {
            // The value is read before the finally clears it, so an upgrade is reported to the
            // first caller only.
            return cache.upgraded;
        } finally {
            cache.upgraded = false;
        }
    }

    @Override
    public Map<String /* Predicate name */, String[] /* Predicate path*/> resolveLineage(final Context context, final DataModelConfig config,
                                                                                        final String configXmlHashNext) {

        final TenantCache cache = this.tenantCache(context);
        // Storing a hash that differs from Prev makes the cache stale, and the next
        // onAuthenticatedRequest reloads it.
        cache.configXmlHashNext = configXmlHashNext;
        // Live map: it is empty until the first successful refresh and grows afterwards.
        return cache.lineages;
    }

    @Override
    public void onAuthenticatedRequest(final Registry registry, final Context context, final HttpInvoker invoker) throws CASException, RegistryClientException, IOException, MatrixException {

        // Any registered Alternative disables the WS refresh. This class is not an Alternative, so
        // its own registration does not stop the loop.
        for (final Vocabulary vocabulary : registry.getAll(Vocabulary.class)) {
            if (vocabulary instanceof Alternative) {
                // An alternative vocabulary source is registered: the 6WVocab WS is not queried.
                return;
            }
        }

        final TenantCache cache = this.tenantCache(context);

        // Upgrade since not up to date?
        if (cache.isUpToDate(context)) {
            return;
        }

        Log.startup.info("[{}][{}] Updating vocabulary cache for cfg.xml hash [{}] (previous hash [{}])", className, cache.tenant, cache.configXmlHashNext, cache.configXmlHashPrev);

        // load vocabulary names
        final Collection<String> vocabs = new HashSet<>();
        // Lists every vocabulary (filter=ALL) through the endpoint registered as 6WVocabEndPoint.
        try (final CloseableHttpResponse response = invoker.http("6WVocabEndPoint", "/resources/6WVocab/access/Vocabularies",
                RequestBuilder.get().addParameter("filter", "ALL").addHeader("Content-Type","application/json").addHeader("Accept", "application/json"))) {
            // The body is read before the status check so that failure logs can include it.
            final String answer = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != 200) {
                Log.startup.error("[{}][{}] WS call to vocabularies failed : answer code is {}, response : {}", className, cache.tenant, response.getStatusLine(), answer);
                // Returning before Prev is updated keeps the cache stale, so the whole refresh is
                // retried on a later request.
                return; // try updating lineage at next application of context rule config
            } else {
                try {
                    Log.startup.trace("[{}][{}] WS call to vocabularies succeed : answer code is {}, response : {}", className, cache.tenant, response.getStatusLine(), answer);
                    vocabs.addAll(parseVocabulariesAndLineageAnswerParser(answer, Log.startup));
                } catch ( ParseException pe ) {
                    // A parse failure is only logged. vocabs stays empty, yet the refresh below
                    // still completes and records the hash, so nothing is retried until the hash
                    // changes.
                    Log.startup.info("[{}][{}] WS vocabulary response parsing failed: answer code is {}, response : {}", className, cache.tenant, response.getStatusLine(), answer, pe);
                }
            }
        }

        // Blank names are skipped without a WS call.
        for (final String vocabularyName : vocabs) {
            if (!StringUtils.isNullOrBlank(vocabularyName)) {
                Log.startup("[%s][%s] Vocabulary %s found", className, cache.tenant, vocabularyName);
            } else {
                continue;
            }

            // Substitutes the name into the path, e.g. ITPSketch gives
            // /resources/6WVocab/access/ITPSketch/PredicateLineages.
            try (final CloseableHttpResponse response = invoker.http("6WVocabEndPoint", LINEAGEWS.replace("#vocab#", vocabularyName), RequestBuilder.get().addHeader("Content-Type","application/json").addHeader("Accept", "application/json"))) {
                final String answer = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                if (response.getStatusLine().getStatusCode() != 200) {
                    // A failed vocabulary does not stop the others. Since the hash is still
                    // recorded below, it is not fetched again until the hash changes.
                    Log.startup.error("[{}][{}] WS call to vocabulary {} failed : answer code is {}, response : {}", className, cache.tenant, vocabularyName, response.getStatusLine(), answer);
                } else {
                    try {
                        Log.startup.trace("[{}][{}] WS call to vocabulary {} succeed : answer code is {}, response : {}", className, cache.tenant, vocabularyName, response.getStatusLine(), answer);
                        // Merges into the shared map, so a predicate already defined by an earlier
                        // vocabulary is overwritten and logged as a duplicate.
                        loadLineageFromJSONPayload(className, cache.lineages, answer);
                    } catch ( ParseException pe ) {
                        Log.startup.info("[{}][{}] WS vocabulary response parsing failed: answer code is {}, response : {}", className, cache.tenant, response.getStatusLine(), answer, pe);
                    }
                }
            }
        }

        // Reached despite per-vocabulary failures. Only a failed first WS call or an exception
        // from the HTTP calls leaves the cache stale.
        cache.upgraded = true;
        cache.configXmlHashPrev = cache.configXmlHashNext;
        // Names are added, never replaced, so names from earlier hashes stay.
        cache.vocabularyNames.addAll(vocabs);
    }

    /**
     * Adds predicates' name and path to the existing map.
     *
     * @param callerName       name to use for logging
     * @param existingMap      map that might already contain it
     * @param lineageAnswer    JSON payload presumably containing response of lineage WS from 6WVocab
     * @return the given map
     * @throws ParseException on JSON parsing failure
     */
    static final Map<String /* Predicate name */, String[] /* Predicate path*/> loadLineageFromJSONPayload(final String callerName,
                                                                                                            final Map<String /* Predicate name */, String[] /* Predicate path*/> existingMap,
                                                                                                            final String lineageAnswer) throws ParseException {
        // A null or blank payload leaves the map unchanged and is not an error.
        if (StringUtils.isNullOrBlank(lineageAnswer)) {
            return existingMap;
        }

        // Chosen from the first string of the payload and reused for all later ones. In a payload
        // mixing '/' and '\' paths, only paths using the first style are split.
        String currentSeparator = null;
        try (final JsonParser parser = Json.createParser(new StringReader(lineageAnswer))) {
            if (!parser.hasNext()) {
                throw new ParseException("No event at beginning", (int) parser.getLocation().getStreamOffset());
            }

            // Only a top-level array is accepted. An object or scalar raises ParseException with
            // the stream offset.
            JsonParser.Event event = parser.next();
            if (event != JsonParser.Event.START_ARRAY) {
                throw new ParseException("Expected only one jsonArray from Lineage WS answer!", (int) parser.getLocation().getStreamOffset());
            }

            // Reading stops at the first END_ARRAY. Only VALUE_STRING events are used and all
            // other events are passed over.
            while (parser.hasNext() && event != JsonParser.Event.END_ARRAY) {
                event = parser.next();
                if (event == JsonParser.Event.VALUE_STRING) {

                    final String stringValue = parser.getString();
                    if (stringValue == null) {
                        continue;
                    }

                    // Does the path contain '/' or '\\' ?
                    if (null == currentSeparator) {
                        // SEPARATOR_SLASH is the regex form of a single backslash, because split
                        // takes a regex.
                        currentSeparator = stringValue.indexOf(SEPARATOR_FORWARD_SLASH) != -1 ? SEPARATOR_FORWARD_SLASH : SEPARATOR_SLASH;
                    }

                    // E.g. "ds/Dimension/Length" gives ["ds","Dimension","Length"]. A leading "/"
                    // adds an empty first element.
                    final String[] predicate = stringValue.split(currentSeparator);
                    // A string without the separator yields one element and is ignored.
                    if (predicate.length > 1) {

                        // The key is the last segment lower-cased with Locale.ROOT, so "Length"
                        // and "LENGTH" collide whatever the default locale. put returns the old
                        // value, so a duplicate replaces it and is logged as an error.
                        if (null != existingMap.put(predicate[predicate.length - 1].toLowerCase(Locale.ROOT), predicate)) {
                            Log.startup.error("[{}] Predicate '{}' defined twice !", callerName, predicate[predicate.length - 1]);
                        } else {

                            Log.startupTrace("[%s] Predicate %s found", callerName, StringUtils.join(SEPARATOR_FORWARD_SLASH, predicate));
                        }
                    }
                }
            }
        }

        return existingMap;
    }

    /**
     * @param aWSAnswer the answer String payload of the 6WVocab GET WS call /resources/6WVocab/access/Vocabularies?filter=ALL
     * @param logger a Logger to use for reporting errors
     * @return a List<String> of all the vocabularies names
     * @throws ParseException on JSON parsing failure
     */
    public static final List<String> parseVocabulariesAndLineageAnswerParser(final String aWSAnswer, final Logger logger) throws ParseException {

        List<String> results = new ArrayList<String>();
        try (final JsonParser parser = Json.createParser(new StringReader(aWSAnswer))) {

            JsonParser.Event event = null;

            // This is the main object
            if ( !parser.hasNext() || ((event=parser.next()) != JsonParser.Event.START_OBJECT) ) {
                logger.error("Failed to parse json answer, no main object start, event is : {}", event);
                throw new ParseException("Vocabulary parsing failed : no main object start", (int) parser.getLocation().getStreamOffset());
            }

            boolean seenVocabInfo = false;

            // The loop continues only while events are key names. The vocabularyInfo value is
            // consumed by parseMainArrayOfVocabularies before the next key is read.
            while (parser.hasNext() && (event = parser.next()) == JsonParser.Event.KEY_NAME) {
                final String keyname = parser.getString();

                if ( keyname == null ) {
                    continue;
                }
                if (VOCAB_INFO_MAIN_ARRAY_KEY.equals(keyname) ) {
                    seenVocabInfo = true;
                    parseMainArrayOfVocabularies(parser, results, logger);
                }
            }

            // A response without vocabularyInfo is an error even if it is valid JSON. An empty
            // vocabularyInfo array yields an empty list.
            if ( !seenVocabInfo ) {
                throw new ParseException("Failed to retrieve main key : " + VOCAB_INFO_MAIN_ARRAY_KEY,(int) parser.getLocation().getStreamOffset());
            }
        }

        return results;
    }

    /**
     * @param parser the JSON parser positioned on the vocabularyInfo key
     * @param resultList list receiving the vocabulary names
     * @param logger a Logger to use for reporting errors
     * @throws ParseException on JSON parsing failure
     */
    public static void parseMainArrayOfVocabularies(final JsonParser parser, final List<String> resultList, final Logger logger) throws ParseException {
        // we should find an array start for this single key
        if (!parser.hasNext() ) {
            throw new ParseException("No event left at start of " + VOCAB_INFO_MAIN_ARRAY_KEY,(int) parser.getLocation().getStreamOffset());
        }

        JsonParser.Event event = parser.next();
        if (event != JsonParser.Event.START_ARRAY ) {
            throw new ParseException("Not an array at start of keyvalue : " + VOCAB_INFO_MAIN_ARRAY_KEY,(int) parser.getLocation().getStreamOffset());
        }

        // The value must be an array right after the key. Only object elements are parsed; strings
        // or numbers inside it are skipped.
        while (parser.hasNext() && (event != JsonParser.Event.END_ARRAY)) {
            event = parser.next();
            if (event == JsonParser.Event.START_OBJECT) {
                parseVocabularyObjectEntry(parser, resultList, logger);
            }
        }
    }

    private static String parseString(final JsonParser parser, final JsonParser.Event inEvent, final Logger logger) throws ParseException {
        if (inEvent != JsonParser.Event.KEY_NAME) {
            throw new ParseException("Expected KEY_NAME, got : " + inEvent, (int) parser.getLocation().getStreamOffset());
        }

        // Advances past the value so that the caller's next event is the following key.
        final JsonParser.Event event2 = parser.next();
        if (event2 == JsonParser.Event.START_ARRAY) {
            parser.skipArray();
        } else if (event2 == JsonParser.Event.START_OBJECT) {
            parser.skipObject();
        }
        // A value that is not a JSON string gives null, e.g. "name": 5 returns null rather than
        // "5".
        return (event2 == JsonParser.Event.VALUE_STRING ? parser.getString() : null);
    }


    /**
     * Parses the Vocabulary JSON object described below. For now we only are interested in the name
     * @param parser the JSON parser positioned on the entry's object start
     * @param results list receiving the vocabulary names
     * @param logger a Logger to use for reporting errors
     * @throws ParseException on JSON parsing failure
     *
     * Typical structure is as follows
     *
     *  "vocabularyExternalId": "ITP-Sketch",
     *  "prereqs": [],
     *  "namespace": "ITPSketchNS",
     *  "nlsName": "PLM_STR_Vocab_NLS_ITPSketch",
     *  "name": "ITPSketch",
     *  "uri": "urn:x-standard:vocab:1.0:standard:ds#,urn:x-standard:vocab:1.0:standard:dsitp#"
     *
     * The order is not guaranteed but the example above is frequent....
     */
    public static void parseVocabularyObjectEntry(final JsonParser parser, final List<String> results, final Logger logger) throws ParseException {
        if ( !parser.hasNext()  ) {
            throw new ParseException("No more event at beginning of entry",(int) parser.getLocation().getStreamOffset());
        }
        JsonParser.Event event =null;
        int depth = 0;
        while (parser.hasNext())  {
            event = parser.next();
            if (event == JsonParser.Event.START_OBJECT || event == JsonParser.Event.START_ARRAY) {
                depth++;
                continue;
            }
            if (event == JsonParser.Event.END_OBJECT || event == JsonParser.Event.END_ARRAY) {
                if (depth-- == 0) {
                    break;
                }
                continue;
            }
            if (event != JsonParser.Event.KEY_NAME || depth > 0) {
                continue;
            }
            final String keyName = parser.getString();
            if ( keyName == null ) {
                continue;
            }
            String value = null;
            switch (keyName) {
                // Only non-empty string names are collected. namespace and nlsName are read just
                // to step past their values.
                case NAME_KEY:
                    value = parseString(parser, event, logger);
                    if ( value != null && !value.isEmpty() ) {
                        results.add(value);
                    }
                    break;
                case PREQ_ARRAY_KEY:
                    break;
                case NAMESPACE_KEY:
                    value = parseString(parser, event, logger);
                    break;
                case NLSNAME_KEY:
                    value = parseString(parser, event, logger);
                    break;
            }

        }

        if (   event != JsonParser.Event.END_OBJECT ) {
            throw new ParseException("Malformed vocabulary entry",(int) parser.getLocation().getStreamOffset());
        }
    }
}
