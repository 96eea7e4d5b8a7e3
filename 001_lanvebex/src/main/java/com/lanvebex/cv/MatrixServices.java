/*
 * Supplies the search servlet's platform-specific services on top of the base class, all through
 * one m1Context session: tenant and cloud detection, localized labels, unit conversion, file URL
 * backends, facet configuration, indexed security and vocabulary predicate lookups. Callers run
 * the constructor, then chain the register methods to replace the field defaults for executor,
 * facet loaders, host URL, file resolvers, export controls, NLS helpers and vocabularies. These
 * calls should come before the service methods that read those fields. Many service methods pair
 * timer start and stop, with the stop in a finally block, so each event is closed even when the
 * work throws. File requests flow through a chain of decorating backends built in newFileBackend,
 * and security requests join an IndexedSecurity, a post-processing stage and an export-control
 * query into one Security object.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.config.SecurityConfig;
import com.lanvebex.cv.config.VolumeQueryEnableForSomeTenantsConfig;
import com.lanvebex.cv.facets.FacetsConfigurationCache;
import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.files.FileBackendFunctor;
import com.lanvebex.cv.files.FileBackendRunner;
import com.lanvebex.cv.files.FileResolver;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.files.FileTypeURL;
import com.lanvebex.cv.files.direct.DirectBackend;
import com.lanvebex.cv.files.dos.DosBackend;
import com.lanvebex.cv.files.redirect.RedirectBackend;
import com.lanvebex.cv.files.visu.VisuBackend;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.cv.query.NLSUtils;
import com.lanvebex.cv.query.Unit;
import com.lanvebex.cv.query.indexing_date.IndexingDateParam;
import com.lanvebex.cv.security.ExportControl;
import com.lanvebex.cv.security.IPExportControl;
import com.lanvebex.cv.security.Security;
import com.lanvebex.cv.security.indexed.IndexedSecurity;
import com.lanvebex.cv.security.indexed.IndexedSecurityEnum;
import com.lanvebex.cv.security.indexed.IndexedSecurityVersion;
import com.lanvebex.cv.security.postprocessing.BaseSecurityPostProcessing;
import com.lanvebex.cv.security.postprocessing.NoPostProcessing;
import com.lanvebex.cv.security.postprocessing.PostProcessing;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.cv.vocabulary.Vocabulary;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.fcs.Mode;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.utils.CloudviewUtils;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.lanvebex.federated_search.utils.ExecutorUtils;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.misc.CVServletUtilsForVIsu;
import com.lanvebex.misc.CloudViewName;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.matrixone.fcs.dos.DOS;
import com.matrixone.fcs.rest.FCSRedirectURL;
import com.matrixone.search.IndexedSecurityHelper;
import com.matrixone.search.index.config.CrawlerConfig;
import com.matrixone.search.index.config.DataModelConfig;
import com.matrixone.search.index.impl.IndexingUtils;
import com.matrixone.search.indexing.AvailableService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;

/**
 * Matrix Source Related CV Config/Servlet Params.
 */
public class MatrixServices extends CloudViewServices implements CVServletParam.Services {

    private static final Logger logger = Log.logger(MatrixServices.class);

    /**
     * Session used for every platform lookup in this class; tenant, role, vault, URLs, units,
     * security queries and vocabularies all read from it.
     */
    private final Context m1Context;
    /**
     * Passed with the vocabularies and data model to each Vocabulary lookup below.
     */
    private final String configXmlHash;

    /**
     * Stays null until registerFacetsConfigurationLoaders runs, and both facet getters return null
     * while it is null.
     */
    private FacetsConfigurationCache fcc = null;
    private List<Vocabulary> vocabularies = Collections.emptyList();
    private List<FileResolver> fileResolvers = Collections.emptyList();
    /**
     * Default of a single EMPTY helper, so getNLSValue has something to loop over before
     * registerNLSUtils is called.
     */
    private List<NLSUtils> nlsUtils = Collections.singletonList(NLSUtils.EMPTY);
    /**
     * Replaced by registerExecutor; newFileBackend hands whichever executor is set at that moment
     * to the file runner.
     */
    private ExecutorService executor = ExecutorUtils.currentThreadExecutor();
    /**
     * Null when no export controls were registered, which turns off the export-control query and
     * the LENIENT security default in newSecurity.
     */
    private ExportControl exportControl = null;
    /**
     * Null until registerHostUrlResolvers runs; every URL returned by getDefaultFileURL is
     * prefixed with it.
     */
    private String hostUrl;

    public MatrixServices(CVServletParam cvServletParam, Context m1Context, DataModelConfig dataModelConfig, CrawlerConfig crawlerConfig, String configXmlHash) {
        super(cvServletParam, dataModelConfig, crawlerConfig);
        this.m1Context = m1Context;
        this.configXmlHash = configXmlHash;
        logger.info("config_xml hash: {}", configXmlHash);
        logger.info("role: {}", m1Context.getRole());
        logger.trace("vault: {}", m1Context.getVault());
        // Passes "__global__" as the fallback, so that value is what gets logged when the context
        // has no tenant.
        logger.debug("tenant: {}", getTenant("__global__"));
    }

    /**
     * Each register method returns this so the calls can be chained after the constructor.
     */
    public final MatrixServices registerExecutor(ExecutorService executor) {
        this.executor = executor;
        return this;
    }

    public final MatrixServices registerFacetsConfigurationLoaders(List<IFacetsConfigurationLoader> facetsConf) {
        // Points at a shared singleton cache, so loaders registered through any instance land in
        // the same cache.
        fcc = FacetsConfigurationCache.SINGLE_CACHE_INSTANCE;
        for (IFacetsConfigurationLoader e : facetsConf) {
            fcc.registerIFacetsConfigurationLoaderInCache(e);
        }
        return this;
    }

    public final MatrixServices registerHostUrlResolvers(HostUrl... hostUrls) {
        return registerHostUrlResolvers(Arrays.asList(hostUrls));
    }

    public final MatrixServices registerHostUrlResolvers(List<HostUrl> hostUrls) {
        // The host URL is resolved once, here, from the current context; later changes to the
        // context do not update it.
        hostUrl = HostUrl.resolve(hostUrls, m1Context);
        return this;
    }

    public final MatrixServices registerFileResolvers(List<FileResolver> list) {
        // The list is kept as given and its order matters, since the first matching resolver wins
        // in getDefaultFileURL.
        fileResolvers = list;
        return this;
    }

    public final MatrixServices registerExportControls(List<IPExportControl> exportcontrols) {
        // An empty list leaves exportControl null, which makes getExportControlQuery return null.
        exportControl = CollectionUtils.isEmpty(exportcontrols) ? null : new ExportControl(exportcontrols);
        return this;
    }

    public final MatrixServices registerNLSUtils(List<NLSUtils> list) {
        // Order sets priority: getNLSValue returns the first non-blank value these helpers
        // produce.
        nlsUtils = list;
        return this;
    }

    public final MatrixServices registerVocabularies(List<Vocabulary> vocabularies) {
        // With an empty list, getDs6wPredicates passes its input through unchanged and lineage
        // lookups fall back to the input.
        this.vocabularies = vocabularies;
        return this;
    }

    public Context getM1Context() {
        return m1Context;
    }

    @Override
    public String getMCSUrl() {
        // Asks for a redirect URL with empty type, name and revision, then cuts it just after
        // "boid=" so callers can append an object id; for example "…/fcs?a=1&boid=xyz" becomes
        // "…/fcs?a=1&boid=". A URL without "boid=" is returned whole.
        String mcsUrl = FCSRedirectURL.getURL(m1Context, "", "", "");
        int index = mcsUrl.lastIndexOf("boid=");
        if (index != -1) {
            mcsUrl = mcsUrl.substring(0, index + "boid=".length());
        }
        return mcsUrl;
    }

    @Override
    public boolean isCloud() {
        // Cloud mode means the context yields a non-blank tenant; it decides whether
        // newFileBackend adds the DOS layer and which security default newSecurity picks.
        return !StringUtils.isNullOrBlank(MatrixUtils.getTenant(m1Context, null));
    }

    @Override
    public String getTenant(String defaultValue) {
        return MatrixUtils.getTenant(m1Context, defaultValue);
    }

    @Override
    public boolean isVolumeQueryEnabled() {
        // Reads the tenant straight from the context rather than through MatrixUtils as getTenant
        // does.
        return VolumeQueryEnableForSomeTenantsConfig.isVolumeQueryEnableForTenant(m1Context.getTenant());
    }

    public String getHostURL() {
        return hostUrl;
    }

    @Override
    public String getVisuBaseUrl() {
        return CVServletUtilsForVIsu.getVisuBaseURLIfActivatedOrReturnNull(m1Context);
    }

    @Override
    public boolean checkVisuLicense() {
        return CVServletUtilsForVIsu.checkPlayRepLicense(m1Context);
    }

    @Override
    public String getNLSValue(String iplmType, String subType, Hit hit, String stringAttr, String locale) {
        // A blank locale returns null before the timer starts, so no NLS time is recorded for it.
        if (StringUtils.isNullOrBlank(locale)) {
            return null;
        }
        try {
            timer.start(Timer.Event.NLS);
            // Helpers are tried in registration order; the first non-blank value is returned, and
            // the finally block still stops the timer on that early return.
            for (NLSUtils e : nlsUtils) {
                // A failure in one helper is logged and the loop moves to the next helper, so one
                // broken helper does not block the others.
                try {
                    String val = e.getNLSValue(m1Context, iplmType, subType, hit, stringAttr, locale);
                    if (!StringUtils.isNullOrBlank(val)) {
                        return val;
                    }
                } catch (Throwable t) {
                    // The full stack trace is logged only at trace level; otherwise a one-line
                    // error is written.
                    if (logger.isTraceEnabled()) {
                        logger.trace("Error getting NLS value.", t);
                    } else {
                        logger.error("Error getting NLS value : " + t.toString());
                    }
                }
            }
            // Reached when every helper returned blank or threw.
            return null;
        } finally {
            timer.stop(Timer.Event.NLS);
        }

    }

    @Override
    public Unit newUnitConverter(Map<String, String> metasAllowedForUnits, String locale) {
        try {
            // The dictionary is fetched while the anonymous Unit is built, so a missing knowledge
            // library shows up as the LinkageError caught below.
            return new Unit(metasAllowedForUnits) {
                private final IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();

                @Override
                protected String getNLSValue(String iplmType, String subType, Hit hit, String stringAttr) {
                    // Label lookups go back through this service's getNLSValue with the locale
                    // captured from the factory call.
                    return MatrixServices.this.getNLSValue(iplmType, subType, hit, stringAttr, locale);
                }

                @Override
                protected String MKSToUnit(String unit, String value) throws NumberFormatException {
                    // A blank unit leaves the stored value unchanged.
                    if (StringUtils.isNullOrBlank(unit)) {
                        return value;// return value in MKS (CV is supposed to contain in every case value in MKS)
                    }
                    // An unknown symbol also leaves the value unchanged, logged only at debug
                    // level.
                    IKweUnit kweUnit = kweDico.findUnitBySymbol(m1Context, unit);
                    if (kweUnit == null) {
                        logger.debug("Invalid Unit: {}, value: {}", unit, value);
                        return value;// return value in MKS (CV is supposed to contain in every case value in MKS)
                    }
                    // Converts with the unit's value(), rounds to 6 decimals with HALF_DOWN, then
                    // prints the double; for example 1.2345675 becomes "1.234567". A value that is
                    // not numeric throws NumberFormatException from Double.valueOf, and large
                    // results print in exponent form such as "1.0E7".
                    return "" + BigDecimal.valueOf(kweUnit.value(Double.valueOf(value))).setScale(6, RoundingMode.HALF_DOWN).doubleValue();
                }
            };
        } catch (LinkageError t) {
            // Fallback Unit with no MKSToUnit override, so conversion uses the base class behavior
            // while labels still come from getNLSValue.
            logger.debug("Can't instantiate IKweDictionary: is JKnowledgeInterfaces packaged with your application?", t);
            return new Unit(metasAllowedForUnits) {
                @Override
                protected String getNLSValue(String iplmType, String subType, Hit hit, String stringAttr) {
                    return MatrixServices.this.getNLSValue(iplmType, subType, hit, stringAttr, locale);
                }
            };
        }
    }

    @Override
    public FileBackend newFileBackend(final String dosBucket, Mode mode) {
        // Passes the kernel timeout, converted from seconds to milliseconds (30 s gives 30000), as
        // the default to getMaxTime for the file runner.
        long timeoutMs = cvServletParam.getMaxTime(CVServletConfig.kernelTimeoutSecond() * 1000);
        // Innermost layer: the runner executes file work on the registered executor. Layers are
        // then added outward: Direct or Redirect, then Visu, then DOS in cloud mode, then the
        // returned wrapper.
        FileBackend fb = new FileBackendRunner(executor, timeoutMs);

        // A null mode, or any mode other than DIRECT and REDIRECT, adds no URL layer, and the
        // runner is wrapped directly by VisuBackend.
        if (mode != null) {
            switch (mode) {
                case DIRECT:
                    fb = new DirectBackend(fb) {
                        @Override
                        public String getHostURL() {
                            return MatrixServices.this.getHostURL();
                        }

                        @Override
                        public Context getM1Context() {
                            return MatrixServices.this.getM1Context();
                        }

                        @Override
                        public String[] getFileURLs(Context context, ArrayList<BusinessObjectProxy> arrayList) throws Exception {
                            try {
                                // The FCS timer covers only the URL fetch done by the parent
                                // class.
                                timer.start(Timer.Event.FCS);
                                return super.getFileURLs(context, arrayList);
                            } finally {
                                timer.stop(Timer.Event.FCS);
                            }
                        }

                        @Override
                        public void add(Hit hit, FileTypeURL file, Collection<FileType> available) {
                            // Icon files skip this layer's own handling and go straight to the
                            // wrapped backend; other files use DirectBackend's behavior.
                            if (!file.matchesWith(SelectFileEnum.ICON)) {
                                super.add(hit, file, available);
                            } else {
                                this.backend.add(hit, file, available);
                            }
                        }
                    };
                    break;
                case REDIRECT:
                    fb = new RedirectBackend(fb) {
                        @Override
                        protected String getFCSRedirectURL(String businessObjectType, String businessObjectName, String businessObjectRevision) {
                            try {
                                timer.start(Timer.Event.FCS);
                                // Builds the redirect URL for one object from its type, name and
                                // revision, timed as FCS.
                                return FCSRedirectURL.getURL(m1Context, businessObjectType, businessObjectName, businessObjectRevision);
                            } finally {
                                timer.stop(Timer.Event.FCS);
                            }
                        }

                        @Override
                        public void add(Hit hit, FileTypeURL file, Collection<FileType> available) {
                            // Same icon bypass as the DIRECT layer: icons go to the wrapped
                            // backend untouched.
                            if (!file.matchesWith(SelectFileEnum.ICON)) {
                                super.add(hit, file, available);
                            } else {
                                this.backend.add(hit, file, available);
                            }
                        }
                    };
                    break;
                default:
                    break;
            }
        }

        fb = new VisuBackend(m1Context, fb);
        // The DOS layer is added only when the context has a tenant, and that tenant is passed to
        // it.
        if (isCloud()) {
            fb = new DosBackend(fb, getTenant(null)) {
                @Override
                protected String extractDosBucket(Hit hit, FileTypeURL file) {
                    // With no bucket given as an argument, the bucket comes from hit metadata;
                    // otherwise the argument is used after trimming spaces.
                    if (StringUtils.isNullOrBlank(dosBucket)) {
                        // Rely on Parallel Download metadata
                        return super.extractDosBucket(hit, file);
                    } else {
                        // Rely on CVServlet Argument
                        return dosBucket.trim();
                    }
                }

                @Override
                protected String extractDosFileId(Hit hit, FileTypeURL file) {
                    if (StringUtils.isNullOrBlank(dosBucket)) {
                        // Rely on Parallel Download metadata
                        return super.extractDosFileId(hit, file);
                    } else {
                        // Rely on CVServlet Argument
                        return CloudViewUtils.getMeta(hit, "physicalid") + "_" + file.getType().getCVFile("");
                    }
                }

                @Override
                public Map<String, String> generateDOSUrls(final String bucket, final List<String> fileIds) throws DOS.DOSURLGenerationFailure {
                    try {
                        timer.start(Timer.Event.DOS);
                        // Only URL generation is timed as DOS; the bucket and id extraction above
                        // is not.
                        return super.generateDOSUrls(bucket, fileIds);
                    } finally {
                        timer.stop(Timer.Event.DOS);
                    }
                }
            };
        }

        // The finished chain is copied into a final local so the returned wrapper can capture it.
        final FileBackend backend = fb;
        return new FileBackend() {
            @Override
            public void add(Hit hit, FileTypeURL file, Collection<FileType> available) {
                FileTypeURL fileWithDefaultIcon;
                try {
                    timer.start(Timer.Event.ICON_THUMBNAIL);
                    // Before passing a file down, its URL is replaced by the default from the file
                    // resolvers, timed as ICON_THUMBNAIL; the resolved URL is null when no
                    // resolver matches.
                    fileWithDefaultIcon = file.withURL(getDefaultFileURL(file.getTypeName(), hit));
                } finally {
                    timer.stop(Timer.Event.ICON_THUMBNAIL);
                }
                backend.add(hit, fileWithDefaultIcon, available);
            }

            @Override
            public void compute(List<Callable<FileTypeURL[]>> list, FileBackendFunctor f) {
                try {
                    timer.start(Timer.Event.FILES);
                    // Only the functor is passed on; errors from anywhere in the chain are logged
                    // at info and swallowed, so file resolution failures do not fail the caller,
                    // and the FILES timer stops either way.
                    backend.compute(f);
                } catch (Throwable t) {
                    logger.info("File Resolution Error", t);
                } finally {
                    timer.stop(Timer.Event.FILES);
                }
            }

            @Override
            public void close() {
                backend.close();
            }

            @Override
            public void metas(Collection<FileType> types, Consumer<String> callback) {
                // Reports the chain's metas first, then those of every resolver whose file type
                // matches one of the requested types.
                backend.metas(types, callback);
                for (FileResolver e : fileResolvers) {
                    if (FileType.matchesWith(types, e.getFileType())) {
                        e.metas(callback);
                    }
                }
            }
        };
    }

    @Override
    public Collection<String> getDefaultFileMetas(SelectFileEnum... fileTypes) {
        // The LinkedHashSet drops duplicate metas while keeping the order they were first
        // reported.
        Collection<String> metas = new LinkedHashSet<>();
        for (FileResolver e : fileResolvers) {
            for (SelectFileEnum t : fileTypes) {
                // Resolver types are matched to enum names without regard to case.
                if (t.name().equalsIgnoreCase(e.getFileType())) {
                    e.metas(metas::add);
                }
            }
        }
        return metas;
    }

    @Override
    public String getDefaultFileURL(String fileType, Hit hit) {
        // Resolvers are tried in list order; the first resolver of the matching type that returns
        // a non-blank path wins.
        for (FileResolver e : fileResolvers) {
            if (!e.getFileType().equalsIgnoreCase(fileType)) {
                continue;
            }
            // The resolver reads any meta it needs from the hit by name.
            String url = e.resolve(m1Context, s -> CloudviewUtils.getMetas(hit, s));
            if (!StringUtils.isNullOrBlank(url)) {
                // The path is joined to hostUrl with a single slash, without normalizing slashes.
                return hostUrl + "/" + url;
            }
        }
        return null;
    }


    /**
     * Variant without a hit: the lambda answers only the icon IPLM key, the icon subtype key and
     * "taxonomies", each as a one-element array, and null for any other name.
     */
    public final String getDefaultFileURL(String fileType, final String iplm, final String taxonomy, final String subtype) {
        for (FileResolver e : fileResolvers) {
            if (!e.getFileType().equalsIgnoreCase(fileType)) {
                continue;
            }
            String url = e.resolve(m1Context, s -> {
                if (CloudViewName.ICONTHB_IPLM_CV.equals(s)) {
                    return new String[]{iplm};
                } else if (CloudViewName.ICONTHB_SUBTYPE_CV.equals(s)) {
                    return new String[]{subtype};
                } else if ("taxonomies".equals(s)) {
                    return new String[]{taxonomy};
                } else
                    return null;
            });

            if (!StringUtils.isNullOrBlank(url)) {
                // Runs of slashes are collapsed in the resolved part only; for example
                // "img//a.png" becomes "/img/a.png", which is then appended to hostUrl as is.
                return hostUrl + ("/" + url).replaceAll("/+", "/");
            }
        }
        return null;
    }

    @Override
    public Map<String, IFacetsConfigurationLoader.FacetConfigParam> getAllKnownFacetConfigs() {
        // Returns null, not an empty map, when no facet loaders were registered.
        if (fcc == null) {
            return null;
        }
        try {
            timer.start(Timer.Event.FACETS_CONFIG_LOAD);
            Map<String, IFacetsConfigurationLoader.FacetConfigParam> facetsConfigMap = new HashMap<>();
            Map<String, IFacetsConfigurationLoader.FacetConfigParam> allFacetsConfig = fcc.getAllKnownFacetConfigs(m1Context);
            for (Map.Entry<String, IFacetsConfigurationLoader.FacetConfigParam> e : allFacetsConfig.entrySet()) {
                // The predicate is lowercased for the lookup, but the result map keeps the
                // original key.
                String pred = e.getKey().toLowerCase(Locale.ROOT);
                // findPredicate => check if its in the index/db data model
                String[] subtypeLineage = Vocabulary.findPredicateLineage(m1Context, dataModelCfg, configXmlHash, vocabularies, pred);
                // A facet whose predicate has no lineage in the data model is dropped with a
                // warning.
                if (subtypeLineage != null) {
                    // found, thus we add this facet of this predicate to the map
                    facetsConfigMap.put(e.getKey(), e.getValue());
                } else {
                    logger.warn("[getAllKnownFacetConfigs] Ignoring facet config for predicate {} as it is not found in the index/db data models...", e.getKey());
                }
            }
            return facetsConfigMap;
        } finally {
            timer.stop(Timer.Event.FACETS_CONFIG_LOAD);
        }
    }

    @Override
    public IFacetsConfigurationLoader.FacetConfigParam getFacetConfig(String ds6wPredicate) {
        if (fcc == null) {
            return null;
        }
        try {
            timer.start(Timer.Event.FACETS_CONFIG_LOAD);
            // Unlike getAllKnownFacetConfigs, the predicate is not checked against the
            // vocabularies here.
            return fcc.getFacetConfig(ds6wPredicate, m1Context);
        } finally {
            timer.stop(Timer.Event.FACETS_CONFIG_LOAD);
        }
    }

    public String getExportControlQuery() {
        // A query is built only when export controls were registered and the feature is switched
        // on in config; it is rebuilt on each call.
        if (exportControl != null && SecurityConfig.enableExportControl()) {
            try {
                timer.start(Timer.Event.IP_EXPORT_CONTROL);
                return exportControl.buildIPExportQuery(m1Context);
            } finally {
                timer.stop(Timer.Event.IP_EXPORT_CONTROL);
            }
        }
        return null;
    }

    @Override
    public Security newSecurity(IndexedSecurityVersion version, IndexedSecurityEnum indexedSecurityConfig, Security.SecurityOption securityOpt, SecurityProcessor securityProcessor) {

        // A null config gets a default: LENIENT in cloud mode with export control active,
        // otherwise POSTPROCESS_MAYBENO_MAYBEYES.
        if (indexedSecurityConfig == null) {
            if (isCloud() && exportControl != null && SecurityConfig.enableExportControl()) {
                indexedSecurityConfig = IndexedSecurityEnum.LENIENT;
            } else {
                indexedSecurityConfig = IndexedSecurityEnum.POSTPROCESS_MAYBENO_MAYBEYES;
            }
        }

        // With the navigation workaround on, version ONE is raised to TWO, but only for the
        // POSTPROCESS_MAYBENO_MAYBEYES config.
        if (securityOpt.getOption(Security.SecurityOptionEnum.NAVIGATION_WORKAROUND) && IndexedSecurityVersion.ONE.equals(version) && IndexedSecurityEnum.POSTPROCESS_MAYBENO_MAYBEYES.equals(indexedSecurityConfig)) {
            version = IndexedSecurityVersion.TWO;
        }

        // Decorates the caller's processor so each hit callback is timed as PROCESS_HIT, then
        // forwarded unchanged.
        final SecurityProcessor instrumentedSecuProcessor = new SecurityProcessor() {
            @Override
            public void addYesBoHit(Hit hit) {
                try {
                    timer.start(Timer.Event.PROCESS_HIT);
                    securityProcessor.addYesBoHit(hit);
                } finally {
                    timer.stop(Timer.Event.PROCESS_HIT);
                }
            }

            @Override
            public void addYesRelHit(Hit hit) {
                try {
                    cvServletParam.timer.start(Timer.Event.PROCESS_HIT);
                    securityProcessor.addYesRelHit(hit);
                } finally {
                    cvServletParam.timer.stop(Timer.Event.PROCESS_HIT);
                }
            }

            @Override
            public void addShowOnlyBoHit(Hit hit) {
                try {
                    timer.start(Timer.Event.PROCESS_HIT);
                    securityProcessor.addShowOnlyBoHit(hit);
                } finally {
                    timer.stop(Timer.Event.PROCESS_HIT);
                }
            }

            @Override
            public void addShowOnlyRelHit(Hit hit) {
                try {
                    timer.start(Timer.Event.PROCESS_HIT);
                    securityProcessor.addShowOnlyRelHit(hit);
                } finally {
                    timer.stop(Timer.Event.PROCESS_HIT);
                }
            }

            @Override
            public void addNoBoHit(Hit hit) {
                try {
                    timer.start(Timer.Event.PROCESS_HIT);
                    securityProcessor.addNoBoHit(hit);
                } finally {
                    timer.stop(Timer.Event.PROCESS_HIT);
                }
            }

            @Override
            public void addNoRelHit(Hit hit) {
                try {
                    timer.start(Timer.Event.PROCESS_HIT);
                    securityProcessor.addNoRelHit(hit);
                } finally {
                    timer.stop(Timer.Event.PROCESS_HIT);
                }
            }
        };

        // The indexed security may come back OFF even for another requested config (see
        // newIndexedSecurity), so the choice below reads its actual enum.
        IndexedSecurity indexedSecurity = newIndexedSecurity(version, indexedSecurityConfig, securityOpt.getOption(Security.SecurityOptionEnum.IGNORE_LOCAL_FILTER));
        // Post-processing is skipped only when indexed security is in use with the OOTB config;
        // every other case checks hits against the platform.
        PostProcessing securityPostProcessing = indexedSecurity.useIndexedSecurity() && IndexedSecurityEnum.OOTB.equals(indexedSecurity.getIndexedSecurityEnum())
                ? new NoPostProcessing(instrumentedSecuProcessor)
                : new BaseSecurityPostProcessing(instrumentedSecuProcessor, m1Context, indexedSecurity.getIndexedSecurityEnum(), securityOpt) {
            @Override
            protected matrix.util.List<?> postProcessing(String posfix, Object omids, String[] ids) throws MatrixException {
                // Timer events for security post-processing are named "SECU_" + suffix
                Timer.Event event;
                try {
                    // The timer event is picked by name, for example suffix "X" maps to "SECU_X";
                    // an unknown name leaves the call untimed instead of failing.
                    event = Timer.Event.valueOf("SECU_" + posfix);
                } catch (IllegalArgumentException ignored) {
                    event = null;
                }
                try {
                    if (event != null) {
                        cvServletParam.timer.start(event);
                    }
                    return super.postProcessing(posfix, omids, ids);
                } finally {
                    if (event != null) {
                        cvServletParam.timer.stop(event);
                    }
                }
            }
        };
        // Combines indexed security, post-processing, the export-control query (null when
        // inactive) and the tenant (null outside cloud mode).
        return new Security(indexedSecurity, securityPostProcessing, getExportControlQuery(), getTenant(null));
    }

    @Override
    public String newIndexedSecurityQuery(boolean ignoreLocalFilter) throws Exception {
        return IndexedSecurityHelper.buildIndexedSecurityQuery(m1Context, ignoreLocalFilter);
    }

    /**
     * Checks run in order: request parameter, crawler config, requested config, then the query
     * itself; the first one that disables security returns OFF, and any exception also yields OFF.
     */
    private IndexedSecurity newIndexedSecurity(IndexedSecurityVersion version, IndexedSecurityEnum indexedSecurityConfig, boolean ignoreLocalFilter) {
        timer.start(Timer.Event.BUILD_INDEXED_SECURITY);
        try {
            String[] enable_indexed_security = cvServletParam.getInputParam("enable_indexed_security");
            // Only a single value equal to "false", in any case, disables it; several values or
            // any other value are ignored.
            if (enable_indexed_security != null && enable_indexed_security.length == 1 && "false".equalsIgnoreCase(enable_indexed_security[0])) {
                logger.debug("[Indexed Security][OFF] - disabled by request");
                return version.buildIndexedSecurity(IndexedSecurityEnum.OFF, null);
            }
            if (crawlerConfig != null && !crawlerConfig.isUseIndexedSecurity()) {
                logger.debug("[Indexed Security][OFF] - disabled via config.xml");
                return version.buildIndexedSecurity(IndexedSecurityEnum.OFF, null);
            }
            if (IndexedSecurityEnum.OFF.equals(indexedSecurityConfig)) {
                logger.debug("[Indexed Security][OFF] - disabled via cvServlet.properties");
                return version.buildIndexedSecurity(IndexedSecurityEnum.OFF, null);
            }

            String complexQuery = newIndexedSecurityQuery(ignoreLocalFilter);
            logger.trace("[Indexed Security Query] {}", complexQuery);
            // A null query cannot filter anything, so security is built as OFF.
            if (complexQuery == null) {
                logger.debug("[Indexed Security][EMPTY_QUERY]");
                return version.buildIndexedSecurity(IndexedSecurityEnum.OFF, complexQuery);
            }
            logger.debug("[Indexed Security][{}]", indexedSecurityConfig.name().toUpperCase());
            return version.buildIndexedSecurity(indexedSecurityConfig, complexQuery);

        } catch (Exception e) {
            logger.debug("[Indexed Security][FAILED] {}", e.getMessage());
            return version.buildIndexedSecurity(IndexedSecurityEnum.OFF, null);
        } finally {
            timer.stop(Timer.Event.BUILD_INDEXED_SECURITY);
        }
    }

    @Override
    public Map<AvailableService.Service, JSONAnswer.IndexingDate> getLastIndexingDate(IndexingDateParam indexingDateParam) throws CloudviewException, SearchClientException, IOException {

        // Vaults are added when the new indexing-date mode is off or the caller asks for vaults.
        if (!CVServletConfig.isNewIndexingDate() || indexingDateParam.getFetchVaults()) {
            // The indexed vaults are computed only when the caller gave none; a platform error is
            // logged and the request continues with "acl" alone.
            if (indexingDateParam.getVault().isEmpty() && dataModelCfg != null) {
                try {
                    String[] indexedVaults = IndexingUtils.computeIndexedVaults(m1Context, dataModelCfg);
                    for (String v : indexedVaults) {
                        indexingDateParam.addVault(v);
                    }
                } catch (MatrixException e) {
                    logger.info("[INDEXING_DATE_QUERY] Unable to get indexed vaults", e);
                }
            }
            indexingDateParam.addVault("acl");
        }

        // "allvaultsacl" is added on every path, whichever branch ran above.
        indexingDateParam.addVault("allvaultsacl");

        return super.getLastIndexingDate(indexingDateParam);
    }

    @Override
    public Map<String, Long> getLastIndexingDate(AvailableService.Service service) throws CloudviewException, SearchClientException, IOException {

        IndexingDateParam indexingDateParam = new IndexingDateParam();

        indexingDateParam.addService(service);

        // Single-service shortcut: builds a parameter with just this service and returns an empty
        // map when the answer has no entry for it.
        JSONAnswer.IndexingDate indexingDate = getLastIndexingDate(indexingDateParam).get(service);

        return indexingDate != null ? indexingDate.date : Collections.emptyMap();
    }

    @Override
    public Set<String> getKnownVocabularies() {
        try {
            timer.start(Timer.Event.DS6W_LINEAGE);
            return Vocabulary.getAllKnownVocabularies(m1Context, dataModelCfg, configXmlHash, vocabularies);
        } finally {
            timer.stop(Timer.Event.DS6W_LINEAGE);
        }
    }

    @Override
    public Iterator<String> getDs6wPredicates(final Collection<String> ds6wPredicatesIn) {
        try {
            timer.start(Timer.Event.DS6W_LINEAGE);
            // Three cases: no vocabularies returns the input as is, no input returns every known
            // predicate, and otherwise a lazy filter is returned.
            if (CollectionUtils.isEmpty(vocabularies)) {
                // No vocabulary available, all predicates are returned as is
                return ds6wPredicatesIn.iterator();
            } else if (CollectionUtils.isEmpty(ds6wPredicatesIn)) {
                // All predicates for our vocabularies are returned
                return Vocabulary.getPredicates(m1Context, dataModelCfg, configXmlHash, vocabularies);
            } else {
                // The filter runs its lookups while the caller iterates, after the timer above has
                // stopped, so that time is not counted under DS6W_LINEAGE.
                return new Iterator<String>() {
                    final Iterator<String> iterator = ds6wPredicatesIn.iterator();
                    String predicate = null;

                    @Override
                    public boolean hasNext() {
                        // Advances past input entries whose extracted, lowercased predicate is
                        // blank or has no lineage, stopping at the first known one, which is kept
                        // until next() takes it.
                        while (StringUtils.isNullOrBlank(predicate) && iterator.hasNext()) {
                            predicate = CloudViewName.extractDs6wPredicate(iterator.next());
                            predicate = predicate.toLowerCase(Locale.ROOT);
                            // Skip predicates unknown to the vocabularies
                            String[] subtypeLineage = Vocabulary.findPredicateLineage(m1Context, dataModelCfg, configXmlHash, vocabularies, predicate);
                            if (subtypeLineage == null || subtypeLineage.length == 0) {
                                predicate = null;
                            }
                        }
                        return !StringUtils.isNullOrBlank(predicate);
                    }

                    @Override
                    public String next() {
                        // A predicate is only loaded by hasNext, so next() throws unless hasNext
                        // was called and returned true first.
                        if (predicate == null) {
                            throw new NoSuchElementException();
                        }
                        try {
                            return predicate;
                        } finally {
                            // Clearing after the return lets the following hasNext advance to a
                            // new entry.
                            predicate = null;
                        }
                    }
                };
            }
        } finally {
            timer.stop(Timer.Event.DS6W_LINEAGE);
        }
    }

    @Override
    public String[] getDs6wPredicateLineage(String[] ds6wLineage) {
        // The lineage parts are joined with "/" and lowercased into one key; for example
        // {"ds6w","Label"} gives "ds6w/label".
        String key = StringUtils.join("/", ds6wLineage).toLowerCase(Locale.ROOT);
        String[] resolved = Vocabulary.findPredicateLineage(m1Context, dataModelCfg, configXmlHash, vocabularies, key);
        // When the vocabularies do not know the key, the input lineage is returned unchanged.
        return resolved != null && resolved.length != 0 ? resolved : ds6wLineage;
    }
}
