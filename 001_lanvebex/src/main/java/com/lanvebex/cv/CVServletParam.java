/*
 * Gathers, for one servlet request, the request parameters, a Timer, the user name and a pluggable
 * Services backend, and builds search helpers and query parameters on top of them. make builds the
 * object from a PLM Context and immediately calls setM1Context, which loads config.xml once and
 * installs a MatrixServices; setServices can instead install another implementation, but only
 * while none is set. Most public methods delegate straight to services, so a backend must be
 * installed before they are called. setDs6wLogicFacets and setLimits write facet, timeout and
 * hit-limit parameters into a SearchQuery, and runExpandQuery ties search client, file backend,
 * security and 6W tag processing together to run and parse an expand query, timing each phase on
 * the shared Timer.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.config.FCSURLConfig;
import com.lanvebex.cv.config.SecurityConfig;
import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.files.FileBackendFunctor;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.files.FileTypeURL;
import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.Tag6wProcessor;
import com.lanvebex.cv.query.Unit;
import com.lanvebex.cv.query.expand.ExpandProcessor;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderLight;
import com.lanvebex.cv.query.expand.FleaExpandProcessor;
import com.lanvebex.cv.query.expand.cv_query_builder.option.Select;
import com.lanvebex.cv.security.Security;
import com.lanvebex.cv.security.indexed.IndexedSecurityEnum;
import com.lanvebex.cv.security.indexed.IndexedSecurityVersion;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.federated_search.Tag6wParser;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.fcs.Mode;
import com.lanvebex.federated_search.search_utils.query.RefineTagger;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.expandapi.FleaExpandAnswerParser;
import com.exalead.search.internal.answer.ExpandError;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.index.config.Config;
import com.matrixone.search.index.config.CrawlerConfig;
import com.matrixone.search.index.config.DataModelConfig;
import com.matrixone.search.index.impl.IndexingUtils;
import com.matrixone.search.indexing.AvailableService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;

/**
 * This is an aggregator class that contains all Exalead dependencies for the M1 CVServlet.
 */
public class CVServletParam implements AutoCloseable {
    private static final Logger logger = Log.logger(CVServletParam.class);

    /**
     * Backend that every delegating method of the enclosing class calls; setM1Context installs a
     * MatrixServices, and setServices accepts any other implementation.
     */
    public interface Services {
        String getTenant(String unknown);

        boolean isCloud();

        boolean isVolumeQueryEnabled();

        String getMCSUrl();

        String getNLSValue(String categoryPath, String valuePath, Hit hit, String property, String locale);

        Unit newUnitConverter(Map<String, String> units, String locale);

        FileBackend newFileBackend(String dosBucket, Mode mode);

        Security newSecurity(IndexedSecurityVersion indexfSecurityVersion, IndexedSecurityEnum indexedSecurityEnum, Security.SecurityOption securityOption, SecurityProcessor securityProcessor);

        String newIndexedSecurityQuery(boolean ignoreLocalFilter) throws Exception;

        SearchClient getSearchClient(boolean login) throws SearchClientException;

        boolean getCloudViewStatus();

        Map<String, Long> getLastIndexingDate(AvailableService.Service service) throws CloudviewException, SearchClientException, IOException;

        String getDs6wPredicateConfigType(String string);

        String[] getDs6wPredicateLineage(String[] hierarchy);

        Set<String> getKnownVocabularies();

        IFacetsConfigurationLoader.FacetConfigParam getFacetConfig(String name);

        Map<String, IFacetsConfigurationLoader.FacetConfigParam> getAllKnownFacetConfigs();

        Iterator<String> getDs6wPredicates(Collection<String> sixwPredicates);

        /**
         * Returns the max_query_time and max_total_time values; setLimits sends them only when the
         * array is non-null and both entries are non-negative.
         */
        int[] getQueryTimeouts(int queryTimeMS, int totalTimeMS);

        /**
         * The returned value becomes max_fetched_hits_per_slice in setLimits only when it is
         * non-negative.
         */
        int getMaxHitsPerSlice(int maxHitsPerSlice);

        String getVisuBaseUrl();

        boolean checkVisuLicense();

        String getDefaultFileURL(String uid, Hit hit);
        /**
         * Default reports no extra file metas, so implementations that need none do not have to
         * override it.
         */
        default Collection<String> getDefaultFileMetas(SelectFileEnum... fileEnums) {
            return Collections.emptyList();
        }

    }


    /**
     * Builds the per-request object from a PLM Context: the user name comes from the context,
     * services are created at once through setM1Context, and host URL resolvers are registered
     * only when the session host is non-blank. No HttpServletRequest is kept on this path.
     */
    final public static CVServletParam make(final long request_id, final Context user, final String path, final Map<String, String[]> httpParams) {
        final Timer timer = new Timer("CVServlet");
        final String username = user.getUser();

        final HttpInputParam httpInputParam = new HttpInputParam(path, httpParams);

        final CVServletParam param = new CVServletParam(request_id, username, httpInputParam, timer);

        final String host = user.getSession().getHost();
        // Runs after construction because setM1Context reads the username and timer of the new
        // instance, and its assertion needs the same user name as the context.
        final MatrixServices services = param.setM1Context(user);
        if (!StringUtils.isNullOrBlank(host))
            services.registerHostUrlResolvers(HostUrl.make(host));
        return param;
    }

    /**
     * Shared counter taken from Log, so request ids come from a single sequence.
     */
    public static final AtomicLong request_id = Log.request_id;
    final public long id;
    private Services services;
    private HttpInputParam inputParam;
    final static private String unknownUser = "?user?";
    private String username = unknownUser;
    /**
     * Captured at construction; getMaxTime measures client-supplied timeouts from this instant,
     * not from the moment it is called.
     */
    final private long creationDate = System.currentTimeMillis();
    public final Timer timer;
    /**
     * Null when built through the four-argument constructor, which make uses.
     */
    final HttpServletRequest request;

    private AvailableQueryEnum queryType;

    public CVServletParam(final long request_id, final String username, final HttpInputParam httpInputParam, final Timer timer) {
        this.timer = timer;
        this.username = username;
        this.inputParam = httpInputParam;
        this.id = request_id;
        this.request = null;
    }

    public CVServletParam(final long request_id, final String username, final HttpInputParam httpInputParam, final Timer timer, HttpServletRequest request) {
        this.timer = timer;
        this.username = username;
        this.inputParam = httpInputParam;
        this.id = request_id;
        this.request = request;
    }

    public HttpServletRequest getHttpServletRequest() {
        return this.request;
    }

    /**
     * Never returns null: a missing inputParam or a missing key both yield an empty array, so
     * callers can iterate the result directly.
     */
    public String[] getInputParam(final String key) {
        String[] result;
        if (inputParam != null && (result = inputParam.getParam(key)) != null)
            return result;
        return new String[0];
    }

    public String getPathInfo() {
        return inputParam == null ? "" : inputParam.getPathInfo();
    }

    /**
     * Returns an absolute deadline in epoch milliseconds: it starts at now plus searchTimeout, and
     * each "timeout" request parameter can only shorten it, measured from creationDate. Example:
     * created at 1000, called at 1200 with searchTimeout 5000 gives 6200; a timeout parameter of
     * "3000" lowers it to 4000, and a non-numeric value is skipped.
     */
    public long getMaxTime(final long searchTimeout) {
        long timeout = searchTimeout + System.currentTimeMillis();
        for (final String ms : getInputParam("timeout")) {
            try {
                // Any parse failure is swallowed so one malformed value leaves the deadline
                // unchanged instead of failing the request.
                timeout = Math.min(timeout, creationDate + Long.parseLong(ms));
            } catch (final Throwable e) {
                // ignore
            }
        }
        return timeout;
    }

    public String getUsername() {
        return username;
    }

    public String getLabelID() {
        // Example: server name "srv" with id 42 gives "srv_42"; without input parameters it gives
        // "request_42".
        return inputParam == null ? "request_" + id : inputParam.getServerName() + '_' + id;
    }

    @Override
    public void close() {
        // Releases nothing; when assertions are enabled it only checks that a user name was set.
        assert !StringUtils.isNullOrEmpty(this.username);
    }

    /**
     * Builds MatrixServices only on the first call and returns the existing instance afterwards.
     * config.xml is read through Config and timed as CONFIG_XML; a MatrixException is logged at
     * info level and MatrixServices then receives null data-model and crawler configs and a null
     * hash. The cast on return throws ClassCastException if setServices installed a different
     * implementation first.
     */
    public MatrixServices setM1Context(final Context context) {
        if (services == null) {
            // An empty user name is filled from the context; otherwise the assertion requires the
            // stored name to match the context user.
            if (StringUtils.isNullOrEmpty(username)) {
                username = context.getUser();
            }
            assert username.equals(context.getUser());
            DataModelConfig datamodelConfig = null;
            CrawlerConfig crawlerConfig = null;
            String md5 = null;
            try {
                timer.start(Timer.Event.CONFIG_XML);
                logger.trace("Try to retrieve config.xml");
                final Config config = Config.getInstance(context);
                datamodelConfig = config.getDataModelConfig();
                crawlerConfig = config.getCrawlerConfig();
                md5 = config.getConfigXmlHash();
            } catch (MatrixException e) {
                logger.info("Unable to retrieve the config.xml", e);
            } finally {
                // Stopped in finally so the CONFIG_XML event is closed even when the configuration
                // load fails.
                timer.stop(Timer.Event.CONFIG_XML);
            }
            services = new MatrixServices(this, context, datamodelConfig, crawlerConfig, md5);
        }
        return (MatrixServices) services;
    }

    /**
     * Initialize the Services attribute with the provided instance.
     * The init is done only once.
     */
    public void setServices(final Services services) {
        // First non-null value wins; passing null leaves the field unset, so a later call or
        // setM1Context can still install a backend.
        if (this.services == null) {
            this.services = services;
        }
    }

    public Services services() {
        return this.services;
    }

    /**
     * The PLM context given to setM1Context; null when other services were set.
     */
    public Context getM1Context() {
        // Returns null whenever the backend is not a MatrixServices, including before any backend
        // is set.
        return services instanceof MatrixServices ? ((MatrixServices) services).getM1Context() : null;
    }

    /**
     * A null or blank locale short-circuits to null without consulting services.
     */
    public String getNLSValue(final String categoryPath, final String valuePath, final Hit hit, final String field,
                              final String locale) {
        if (StringUtils.isNullOrBlank(locale)) {
            return null;
        }
        return services.getNLSValue(categoryPath, valuePath, hit, field, locale);
    }

    public Unit newUnitConverter(Map<String, String> preferredUnit, final String locale) {
        return services.newUnitConverter(preferredUnit, locale);
    }

    /**
     * Wraps the backend from services in a delegate whose close runs the underlying close at most
     * once, using double-checked locking on the volatile closed flag, even if close is called
     * repeatedly or from several threads.
     */
    public FileBackend newFileBackend(final String DSC_system_bucket, final Mode fileBackendMode) {
        return new FileBackend() {
            // The underlying backend is created when the wrapper is instantiated, that is, during
            // this call, not lazily on first use.
            final FileBackend backend = services.newFileBackend(DSC_system_bucket, fileBackendMode);

            @Override
            public void metas(Collection<FileType> types, Consumer<String> files) {
                backend.metas(types, files);
            }

            @Override
            public void add(Hit hit, FileTypeURL files, Collection<FileType> requestedFiles) {
                backend.add(hit, files, requestedFiles);
            }

            @Override
            public void compute(List<Callable<FileTypeURL[]>> thumbsGenerators, FileBackendFunctor results) {
                backend.compute(thumbsGenerators, results);
            }

            volatile boolean closed = false;

            @Override
            public void close() {
                // Unsynchronized fast path; the second check inside the lock stops two threads
                // from both closing the backend.
                if (!closed) {
                    synchronized (this) {
                        if (!closed) {
                            closed = true;
                            backend.close();
                        }
                    }
                }
            }
        };
    }

    /**
     * Public entry point: it first builds a unit converter from the preferred units and locale,
     * then the processor.
     */
    public Tag6wProcessor newTag6wProcessor(Map<String, String> preferredUnit, final String locale, boolean monoSixW) {
        return newTag6wProcessor(newUnitConverter(preferredUnit, locale), locale, monoSixW);
    }

    /**
     * Anonymous Tag6wProcessor whose translation, unit conversion and lineage lookup call back
     * into this object and services; a null locale disables translation and drops NLS values.
     */
    private Tag6wProcessor newTag6wProcessor(final Unit units, final String locale, final boolean monoSixW) {
        return new Tag6wProcessor(monoSixW, services.getKnownVocabularies()) {
            @Override
            public String translate(final List<String> path, final Hit hit, final List<String> rawValues) {
                if (locale == null) {
                    return null;
                }
                // Path and raw values are joined with "/" to form the category and value paths,
                // and the last raw value is passed as the property name.
                return services.getNLSValue(StringUtils.join("/", path), StringUtils.join("/", rawValues),
                        hit, CollectionUtils.last(rawValues), locale);
            }

            @Override
            public String convert(List<String> path, Hit hit, String string) {
                // The last path element is taken as the predicate, and only the first element of
                // the converted result is kept.
                final String predicate = path.get(path.size() - 1);
                return units.convert(predicate, string, hit)[0];
            }

            @Override
            public <CategoryImpl, Result> Result processSixwTag(Tag6wParser.CategoryHandler<CategoryImpl> handler, Tag6wParser.Interpreter<CategoryImpl, Result> interpreter, CategoryImpl category, String[] lineage, String sixwType, String sixwName, String[] sixwValues, String[] nlsValues) {
                // Substitutes the resolved ds6w lineage, which stays unchanged in mono mode, and
                // forwards NLS values only when a locale was given.
                return super.processSixwTag(handler, interpreter, category, CVServletParam.this.getDs6wPredicateLineage(lineage, isMono6W), sixwType, sixwName, sixwValues, locale != null ? nlsValues : null);
            }
        };
    }

    /**
     * Mono mode returns the hierarchy as is without touching the timer; otherwise the service
     * lookup is timed as DS6W_LINEAGE.
     */
    private String[] getDs6wPredicateLineage(final String[] hierarchy, final boolean monoSixW) {
        if (monoSixW) return hierarchy;
        try {
            timer.start(Timer.Event.DS6W_LINEAGE);
            return services.getDs6wPredicateLineage(hierarchy);
        } finally {
            timer.stop(Timer.Event.DS6W_LINEAGE);
        }
    }

    /**
     * Builds the category root for a refined tag. Example in mono mode: path "a/b", field
     * "explicit", type "string", reducePathDepth 2, first object "x" gives
     * "Top/ClassProperties/ds6w/a/b/explicit/xsd:string/x". Outside mono mode with any other
     * field, only the last lineage element is used, under "Top/NewClassProperties/".
     */
    private String getDs6wPredivateVRoot(final String path, final RefineTagger tag, final int reducePathDepth, final boolean monoSixW) {
        final String[] lineage = getDs6wPredicateLineage(path.split("/"), monoSixW);
        final String key = CollectionUtils.first(tag.getField());
        // Only the first field of the tag is used; the "explicit" check ignores case.
        final boolean useClassPropertiesRoot = monoSixW || "explicit".equalsIgnoreCase(key);

        final StringBuilder result = new StringBuilder()
                .append("Top/")
                .append(useClassPropertiesRoot ? "ClassProperties/" : "NewClassProperties/")
                .append(useClassPropertiesRoot ? "ds6w/" : "")
                .append(useClassPropertiesRoot ? StringUtils.join("/", lineage) : lineage[lineage.length - 1])
                .append("/").append(key)
                .append("/").append("xsd:").append(tag.getType());

        // Appends reducePathDepth minus one object elements, each with its slashes escaped; a
        // depth of 0 or 1 appends none.
        for (int i = 0; i + 1 < reducePathDepth; ++i) {
            result.append("/").append(IndexingUtils.escapeSlash(tag.getObject().get(i)));
        }
        return result.toString();
    }

    /**
     * The version and the enablement default to the SecurityConfig values.
     */
    public Security newSecurity(final SecurityProcessor processor, final Security.SecurityOptionEnum... options) {
        return newSecurity(processor, SecurityConfig.indexedSecurityVersion(), SecurityConfig.enableIndexedSecurity(), options);
    }

    public Security newSecurity(final SecurityProcessor processor, final IndexedSecurityVersion indexedSecurityVersion, final Security.SecurityOptionEnum... options) {
        return newSecurity(processor, indexedSecurityVersion, SecurityConfig.enableIndexedSecurity(), options);
    }

    /**
     * Options start from SecurityConfig defaults and each given enum switches one on. The
     * assertion requires PRESERVE_RANKING to be set whenever POSTPROCESS_BO_REL_SIMULTANEOUSLY is.
     */
    public Security newSecurity(final SecurityProcessor processor, final IndexedSecurityVersion indexedSecurityVersion, final IndexedSecurityEnum indexedSecurityEnum, final Security.SecurityOptionEnum... options) {
        final Security.SecurityOption securityOption = SecurityConfig.newSecurityOption();
        for (final Security.SecurityOptionEnum option : options)
            securityOption.setOption(option);
        assert !securityOption.getOption(Security.SecurityOptionEnum.POSTPROCESS_BO_REL_SIMULTANEOUSLY) || securityOption.getOption(Security.SecurityOptionEnum.PRESERVE_RANKING) == securityOption.getOption(Security.SecurityOptionEnum.POSTPROCESS_BO_REL_SIMULTANEOUSLY);

        return services.newSecurity(indexedSecurityVersion, indexedSecurityEnum, securityOption, processor);
    }

    @Deprecated
    public String newIndexedSecurityQuery(final boolean ignoreLocalFilter) throws Exception {
        return services.newIndexedSecurityQuery(ignoreLocalFilter);
    }

    public String getMCSUrl() {
        return services.getMCSUrl();
    }

    public boolean isCloud() {
        return services.isCloud();
    }

    public final String getTenant() {
        // Passes "__global__" as the argument, while getQueryMaxHits and getQueryTimeouts pass
        // null.
        return getTenant("__global__");
    }

    public String getTenant(String unknown) {
        return services.getTenant(unknown);
    }

    public boolean isVolumeQueryEnabled() {
        return services.isVolumeQueryEnabled();
    }

    public SearchClient getSearchClient(final boolean login) throws SearchClientException {
        return services.getSearchClient(login);
    }

    public boolean getCloudViewStatus() {
        return services.getCloudViewStatus();
    }

    public Map<String, Long> getLastIndexingDate(final AvailableService.Service service) throws CloudviewException, SearchClientException, IOException {
        return services.getLastIndexingDate(service);
    }

    public String getDs6wPredicateConfigType(final String path) {
        return services.getDs6wPredicateConfigType(path);
    }

    /**
     * Lazy Iterable: each iterator() call asks services again, so iterating it twice, as
     * setDs6wLogicFacetsNoRefine does, queries services twice.
     */
    private Iterable<String> getDs6wPredicate(final List<String> names) {
        return new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {
                return services.getDs6wPredicates(names);
            }
        };
    }

    /**
     * Returns the maximum amount of fetched hits per slice, the value that must be used in the SAPI query.
     * A positive argument overrides the configured value (see CVServletConfig::maxHitsPerSlice).
     */
    protected int getQueryMaxHits(final AvailableQueryEnum queryType, final int maxHitsPerSlice) {
        String tenant = getTenant(null);
        // Example: an argument of 0 or below uses the configured per-tenant value; 200 is passed
        // as 200. services may still adjust either value.
        return services.getMaxHitsPerSlice(maxHitsPerSlice > 0 ? maxHitsPerSlice : CVServletConfig.maxHitsPerSlice(tenant, queryType));
    }

    /**
     * Returns couple of timeout for the current search query
     *
     * @param maxQueryTimeMS absolute value of max_query_time (negative if not set)
     * @param maxTotalTimeMS absolute value of max_total_timeMS (negative if not set)
     * @return array of 2 values for query_time and total_time; the configured values are used when both arguments are negative
     */
    protected int[] getQueryTimeouts(final AvailableQueryEnum queryType, final int maxQueryTimeMS, final int maxTotalTimeMS) {
        String tenant = getTenant(null);
        // If either argument is non-negative, both are passed as given, so the other may stay
        // negative; the configured per-tenant values are used only when both are negative.
        return maxTotalTimeMS >= 0 || maxQueryTimeMS >= 0 ? services.getQueryTimeouts(maxQueryTimeMS, maxTotalTimeMS)
                : services.getQueryTimeouts(CVServletConfig.maxQueryTimeMS(tenant, queryType), CVServletConfig.maxTotalTimeMS(tenant, queryType));

    }

    /**
     * Refine mode. For each tag, mono mode collects distinct category roots in insertion order,
     * while other modes collect the last path segment of each tag key. Mono mode then emits
     * numbered facets ds6w0, ds6w1 and so on, one per root; the other modes apply per-name depth
     * and width limits and list each name in use_logic_facets.
     */
    private SearchQuery setDs6wLogicFacetsRefine(final SearchQuery query, final boolean monoSixW, final Map<String, IFacetsConfigurationLoader.FacetConfigParam> configs, final List<String> names, final boolean synthesis, final boolean relations, final Map<String, List<RefineTagger>> tags) {
        int id = 0;
        final StringBuilder buffer = new StringBuilder();
        final Set<String> roots = new LinkedHashSet<String>();
        final Set<String> names2 = new HashSet<String>();
        for (final Map.Entry<String, List<RefineTagger>> entry : tags.entrySet()) {
            for (final RefineTagger tag : entry.getValue()) {
                if (monoSixW) {
                    final String whole_path = entry.getKey();
                    // With an object list of size 3 this is 2, and getDs6wPredivateVRoot then
                    // appends only the first object element.
                    final int reduce_path_depth = tag.getObject().size() - 1;
                    roots.add(getDs6wPredivateVRoot(whole_path, tag, reduce_path_depth, monoSixW));
                } else
                    names2.add(entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1));
            }
        }
        if (monoSixW) {
            for (final String root2 : roots) {
                query.setParameter("facet.ds6w" + id + ".root", root2);
                query.setParameter("facet.ds6w" + id + ".sort", "count");
                query.setParameter("facet.ds6w" + id + ".type", "category");
                query.setParameter("facet.ds6w" + id + ".field", "categories");
                query.setParameter("facet.ds6w" + id + ".in_hits", Boolean.toString(relations));
                query.setParameter("facet.ds6w" + id + ".in_synthesis", Boolean.toString(synthesis));
                // The global limits are written only when they are configured as non-negative.
                if (CVServletConfig.facetMaxPerLevel() >= 0) {
                    query.setParameter("facet.ds6w" + id + ".max_per_level", CVServletConfig.facetMaxPerLevel() + "");
                }
                if (CVServletConfig.facetMaxDepth() >= 0) {
                    query.setParameter("facet.ds6w" + id + ".max_depth", CVServletConfig.facetMaxDepth() + "");
                }
                ++id;
            }
        } else {
            setMaxDepthMaxPerLevel(query, configs, names2, monoSixW);
        }
        // use_logic_facets ends up as the single ds6w facet in mono mode, or otherwise as a
        // comma-separated list of escaped predicate names.
        String comma = "";
        if (monoSixW) {
            buffer.append('d').append('s').append('6').append('w');
            query.setParameter("facet.ds6w.in_synthesis", "false");
            query.setParameter("facet.ds6w.in_hits", "false"); // explore value is not available in raccoon.
        } else {
            for (final String predicate : names2) {
                query.setParameter("facet." + CloudViewName.escapeFieldName(predicate) + ".in_hits", Boolean.toString(relations));
                buffer.append(comma).append(CloudViewName.escapeFieldName(predicate));
                comma = ",";
            }
        }
        query.setParameter("synthesis", Boolean.toString(synthesis));
        query.setParameter("use_logic_facets", buffer.toString());
        return query;
    }

    // Set limit about facet with AVAILABLE configuration
    public void setMaxDepthMaxPerLevel(final SearchQuery query, final Map<String, IFacetsConfigurationLoader.FacetConfigParam> configs, final Iterable<String> names, final boolean monoSixW) {
        // For each name the limits come from the first available source: the given config when
        // both maxWidth and maxDepth are positive, then the services facet config, which is not
        // consulted in mono mode, then the global CVServletConfig values, each written only when
        // non-negative. Lookups use the raw name and parameter keys the escaped name.
        for (final String name : names) {
            final String facet = CloudViewName.escapeFieldName(name);
            IFacetsConfigurationLoader.FacetConfigParam config = configs.get(name);
            if (config != null && config.maxWidth > 0 && config.maxDepth > 0) { // configs contains only maxWidth and maxDepth
                // configuration (min = 0 and max = 0 both or
                // none)
                query.setParameter("facet." + facet + ".max_per_level", config.maxWidth + "");
                query.setParameter("facet." + facet + ".max_depth", config.maxDepth + "");
            } else {
                config = monoSixW ? null : services.getFacetConfig(name);
                if (config != null) {
                    query.setParameter("facet." + facet + ".max_per_level", config.maxWidth + "");
                    query.setParameter("facet." + facet + ".max_depth", config.maxDepth + "");
                } else {
                    if (CVServletConfig.facetMaxPerLevel() >= 0) {
                        query.setParameter("facet." + facet + ".max_per_level", CVServletConfig.facetMaxPerLevel() + "");
                    }
                    if (CVServletConfig.facetMaxDepth() >= 0) {
                        query.setParameter("facet." + facet + ".max_depth", CVServletConfig.facetMaxDepth() + "");
                    }
                }
            }
        }
    }

    /**
     * No-refine mode. Mono mode declares only the ds6w facet and adds a find_logic_facets pattern
     * for the ds6w facet family; other modes declare every predicate from services plus
     * ds6waltexplicit.
     */
    private SearchQuery setDs6wLogicFacetsNoRefine(final SearchQuery query, final boolean monoSixW, final Map<String, IFacetsConfigurationLoader.FacetConfigParam> configs, final List<String> names, final boolean synthesis) {
        String comma = "";
        final StringBuilder buffer = new StringBuilder();
        if (monoSixW) {
            setMaxDepthMaxPerLevel(query, configs, Arrays.asList(new String[]{"ds6w"}), monoSixW);

            buffer.append(comma).append(CloudViewName.escapeFieldName("ds6w"));
            comma = ",";
        } else {
            // names2 is lazy and is iterated twice, once for limits and once for the buffer, so
            // services.getDs6wPredicates runs twice.
            final Iterable<String> names2 = getDs6wPredicate(names);
            setMaxDepthMaxPerLevel(query, configs, names2, monoSixW);
            // The explicit-predicate facets also receive limits, although only ds6waltexplicit
            // from that group is named in use_logic_facets.
            setMaxDepthMaxPerLevel(query, configs, CloudViewName.SIXW_EXPLICIT_LIST, monoSixW);

            for (final String predicate : names2) {
                buffer.append(comma).append(CloudViewName.escapeFieldName(predicate));
                comma = ",";
            }

            // ds6waltexplicit is always appended last, so it is present even when services returns
            // no predicates.
            buffer.append(comma).append(CloudViewName.escapeFieldName("ds6waltexplicit"));
            comma = ",";
        }
        query.setParameter("synthesis", Boolean.toString(synthesis));
        query.setParameter("use_logic_facets", buffer.toString());

        if (monoSixW) {
            query.setParameter("find_logic_facets", "^ds6w(?:_58_.*)?$");
        }
        // Set in every mode so that parameters for facets the search logic does not know are
        // accepted.
        query.setParameter("allow_unknown_facet", "true"); // allow facets.ds6w.sort_criterion
        return query;
    }

    /**
     * Uses addParameter, so several "limits" values coexist under one key. Example: timeouts
     * {3000, 6000} and a slice limit of 500 add "max_query_time:3000", "max_total_time:6000" and
     * "max_fetched_hits_per_slice:500".
     */
    public void setLimits(final AvailableQueryEnum queryType, final SearchQuery query, final int queryTimeMS, final int totalTimeMS, final int maxHitsPerSlice) {
        final int[] queryTimeouts = getQueryTimeouts(queryType, queryTimeMS, totalTimeMS);
        if (null != queryTimeouts && queryTimeouts[0] >= 0 && queryTimeouts[1] >= 0) {
            query.addParameter("limits", "max_query_time:" + queryTimeouts[0]);
            query.addParameter("limits", "max_total_time:" + queryTimeouts[1]);
            logger.trace("SAPI time limits: max_query_time:{}, max_total_time: {}", queryTimeouts[0], queryTimeouts[1]);
        }

        final int sliceLimit = getQueryMaxHits(queryType, maxHitsPerSlice);
        if (sliceLimit >= 0) {
            query.addParameter("limits", "max_fetched_hits_per_slice:" + sliceLimit);
            logger.trace("SAPI count limits: max_fetched_hits_per_slice: {}", sliceLimit);
        }
    }

    /**
     * Writes the wildcard and timeout parameters from configuration, then the SAPI limits, then
     * picks a facet mode: neither synthesis nor relations disables logic facets, an empty tag map
     * selects no-refine mode, and anything else selects refine mode.
     */
    public SearchQuery setDs6wLogicFacets(final AvailableQueryEnum queryType, final SearchQuery query, final List<String> names, final int queryTimeMS, final int totalTimeMS, final int maxHitsPerSlice, final boolean synthesis, final boolean relations, final Map<String, List<RefineTagger>> tags, final boolean monoSixW, final Map<String, IFacetsConfigurationLoader.FacetConfigParam> configs) {
        // limit search
        if (CVServletConfig.autoWildcard())
            query.setParameter("dp", "starPH");


        if (CVServletConfig.searchTimeout() > 0)
            query.setParameter("timeout", "" + (int) (1.5 * CVServletConfig.searchTimeout()));

        setLimits(queryType, query, queryTimeMS, totalTimeMS, maxHitsPerSlice);

        if (!synthesis && !relations) {
            query.setParameter("use_logic_facets", "no");
            query.setParameter("synthesis", Boolean.FALSE.toString());
        } else if (CollectionUtils.isEmpty(tags)) {
            setDs6wLogicFacetsNoRefine(query, monoSixW, configs, names, synthesis);
        } else {
            setDs6wLogicFacetsRefine(query, monoSixW, configs, names, synthesis, relations, tags);
        }
        return query;
    }

    public String getVisuBaseUrl() {
        return services.getVisuBaseUrl();
    }

    public boolean checkVisuLicense() {
        return services.checkVisuLicense();
    }

    /**
     * Messages the expand processor may tolerate; group 1 captures the meta or facet name.
     */
    private static Pattern IGNORE_FILE_METAS = Pattern.compile("No meta named '(.*)' in search logic");
    private static Pattern IGNORE_FACETS_ERRORS = Pattern.compile("No facet named '(.*)' in search logic");

    /**
     * Opens the client, file backend and security as resources, which are closed in reverse order
     * on exit. The query is built and timed as BUILD_QUERY while the builder records the file
     * metas it adds, then the result stream is fed to a FleaExpandAnswerParser. The parser is
     * returned after the stream, processor, backend, security and client have all been closed.
     */
    public FleaExpandAnswerParser runExpandQuery(final ExpandQueryBuilderLight builder, final ExpandProcessor processor,
                                                 final Security.SecurityOptionEnum... options) throws IOException, SearchClientException, CloudviewException {

        final Select select = builder.getSelect();
        try (final SearchClient client = getSearchClient(true);
             final FileBackend backend = newFileBackend(select.getDOSBucket(), FCSURLConfig.expandFCSURLMode(select.getFCSURLMode()));
             final Security security = newSecurity(processor, IndexedSecurityVersion.ONE, options)) {

            final SearchQuery query;
            // Filled by buildExpandQuery and read by processError to recognise metas that the
            // builder added.
            final Set<String> fileMetas = new HashSet<>();
            try {
                timer.start(Timer.Event.BUILD_QUERY);
                query = builder.buildExpandQuery(this, security, backend, fileMetas);
                logger.debug("[{}_SEARCH_QUERY] {}", builder.getExpandService(), query.toString());
            } finally {
                timer.stop(Timer.Event.BUILD_QUERY);
            }

            // A null locale makes the tag processor skip translation and drop NLS values.
            final Unit units = newUnitConverter(select.predicateUnit, null);
            final Tag6wProcessor tag6wProcessor = newTag6wProcessor(units, null, select.isCurrentRequestMonoSixW());

            try (final InputStream hits = client.getResultsAsStream(query);
                 FleaExpandProcessor aProcessor = new FleaExpandProcessor(security,
                         processor.withTimer(timer).withFileBackend(backend).withFileResolver(services::getDefaultFileURL).withUnitConverter(units).withSixwProcessor(tag6wProcessor),
                         builder.isFCSUrlsWarningsEnabled()) {

                     @Override
                     public void processPath(FleaExpandAnswerParser.Path path, int[] range) {
                         try {
                             // Each path is timed as PROCESS_HIT, stopped in finally even if
                             // processing throws.
                             timer.start(Timer.Event.PROCESS_HIT);
                             super.processPath(path, range);
                         } finally {
                             timer.stop(Timer.Event.PROCESS_HIT);
                         }
                     }

                     // XXX override this workaround to avoid syntax error in search logic with file metas
                     @Override
                     public void processError(ExpandError error) {
                         Matcher matcher;
                         // For code 12, a missing meta is ignored only when the builder added it
                         // as a file meta, while a missing facet is ignored whatever its name;
                         // every other error goes to the default handling.
                         if (error.code == 12 && (matcher = IGNORE_FILE_METAS.matcher(error.contextMessage)).matches() && fileMetas.contains(matcher.group(1))) {
                             logger.trace("[EXPAND_ERROR] Ignore Meta {} added by file processor", matcher.group(1));
                             return;
                         } else if (error.code == 12 && (matcher = IGNORE_FACETS_ERRORS.matcher(error.contextMessage)).matches()) {
                             logger.trace("[EXPAND_ERROR] Ignore facet {} added by processor", matcher.group(1));
                             return;
                         }
                         super.processError(error);
                     }
                 }
            ) {
                // PROCESS_QUERY spans parser construction and the status check, and is stopped in
                // finally even on exceptions.
                timer.start(Timer.Event.PROCESS_QUERY);
                final FleaExpandAnswerParser parser = new FleaExpandAnswerParser(query, hits, aProcessor);
                // The parser statistics are checked before the parser is returned, and logged at
                // debug level.
                CloudViewUtils.checkCloudviewStatus(parser.getStats());
                logger.debug("[EXALEAD_TIME] {}", parser.getStats().toString());
                return parser;
            } finally {
                timer.stop(Timer.Event.PROCESS_QUERY);
            }
        }
    }

    /**
     * Plain holder; the facet and limit methods take the query type as an argument rather than
     * reading this field.
     */
    public void setTypeQuery(final AvailableQueryEnum typequery) {
        this.queryType = typequery;
    }

    public AvailableQueryEnum getTypeQuery() {
        return this.queryType;
    }


}
