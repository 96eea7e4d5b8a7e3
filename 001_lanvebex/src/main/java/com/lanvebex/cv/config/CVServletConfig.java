/*
 * Holds the servlet's settings, read from the classpath resource cvServlet.properties with a
 * built-in default for each key, and exposes them through static getters. Each getter calls
 * load(). That returns the cached instance, and at most once per five minutes it re-reads the
 * file. It builds a new instance only when the file's CRC32 checksum changes or the file newly
 * goes missing. The private constructor pulls every value through a Helper over the Properties,
 * including three limits per AvailableQueryEnum constant, and builds the SecurityConfig and
 * FCSURLConfig parts from the same Helper. Each new instance writes its values to the startup log.
 */
package com.lanvebex.cv.config;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.cvsearchclient.CVDispatchStrategy;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.federated_search.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.io.IOUtils;

public class CVServletConfig {

    private static final String className = CVServletConfig.class.getSimpleName();
    private static final String CVSERVLET_CONFIG_FILENAME = "cvServlet.properties";

    /**
     * Each setting pairs a static default with an instance field filled by the constructor from
     * the property of the same name, so adding a setting means adding the pair, a constructor
     * line, a log line and a getter.
     */
    private static final boolean SERVICE_UNAVAILABLE = false;
    private final boolean service_unavailable;

    private static final boolean SERVICE_DEBUG_UNAVAILABLE = true;
    private final boolean service_debug_unavailable;

    private static final String SOURCE_NAME = "3dspace";
    private final String source_name;

    private static final int SEARCH_TIMEOUT = -1;
    private final int search_timeout;

    private static final double SEARCH_RELEVANCE_RANK_DATE = -1.0d;
    private final double search_relevance_rank_date;

    private static final double SEARCH_RELEVANCE_RANK_OWNER = 1.0d;
    private final double search_relevance_rank_owner;

    private static final int SEARCH_CLIENT_SOCKET_TIMEOUT_MS = 120_000;
    private final int search_client_socket_timeout_ms;

    /**
     * The MIN and MAX constants go to Helper.getOrDefault together with the default, as bounds for
     * the value read from checkpoint_timeout_ms; the other MIN/MAX pairs below work the same way
     * for their keys.
     */
    private static final int CHECKPOINT_TIMEOUT_MS_MIN = 1_000;
    private static final int CHECKPOINT_TIMEOUT_MS_MAX = 10_000;
    private static final int CHECKPOINT_TIMEOUT_MS = 3_000;
    private final int checkpoint_timeout_ms;

    private static final double SEARCH_RELEVANCE_RANK_CONTENT_STRUCTURE = 5.0d;
    private final double search_relevance_rank_cs;

    /**
     * Decided once, when the class is loaded: true unless the environment variable
     * DONT_USE_DOS_VISU_2DT_FOR_3DREPS exists, whatever its value. The property
     * use_dos_visu_2dt_for_3dreps is still read over this default on every rebuild.
     */
    private static final boolean USE_DOS_VISU_2DT_FOR_3DREPS = System.getenv("DONT_USE_DOS_VISU_2DT_FOR_3DREPS") == null;
    private final boolean use_dos_visu_2dt_for_3dreps;

    private static final boolean SEARCH_DEFAULT_NLS = false;
    private final boolean search_default_nls;

    private static final boolean AUTO_WILDCARD = true;
    private final boolean auto_wildcard;

    private static final boolean EXPAND_POSTPROCESS_ITEMS = false;
    private final boolean expand_postprocess_items;

    private static final boolean SEARCH_WITH_RELATIONSHIP = false;
    private final boolean search_with_relationship;

    private static final int SEARCH_RESOURCEID_LIMIT_MIN = 1;
    private static final int SEARCH_RESOURCEID_LIMIT_MAX = Integer.MAX_VALUE;
    private static final int SEARCH_RESOURCEID_LIMIT = 100_000;
    private final int search_resourceid_limit;

    /**
     * -1 is both the default and the lower bound, so an unset facet_max_depth stays at -1; the
     * same holds for facet_max_per_level below.
     */
    private static final int FACET_MAX_DEPTH_MIN = -1;
    public static final int FACET_MAX_DEPTH_MAX = 20;
    private static final int FACET_MAX_DEPTH = -1;
    private final int facet_max_depth;

    private static final int FACET_MAX_PER_LEVEL_MIN = -1;
    public static final int FACET_MAX_PER_LEVEL_MAX = 300;
    private static final int FACET_MAX_PER_LEVEL = -1;
    private final int facet_max_per_level;

    private static final int MAX_CVSEARCH_QUERY_SIZE = 16384;
    private int max_cvsearch_query_size;

    public static final int MAX_FETCHED_RESULTS_NAVIGATE_MIN = 10;
    private static final int MAX_FETCHED_RESULTS_NAVIGATE_MAX = 100_000;
    private static final int MAX_FETCHED_RESULTS_NAVIGATE = 10_000;
    private int max_fetched_results_navigate;

    private static final int VIEW_TIMEOUT_MILLISEC = 10000;
    private final int view_timeout_millisec;

    private static final boolean ENABLE_VOLUME_SEARCH = true;
    private boolean enable_volume_search;

    private static final boolean ENABLE_MONO_DS6W = false;
    private boolean enable_mono_ds6w;

    private static final int NB_KERNEL_THREAD_MIN = 1;
    private static final int NB_KERNEL_THREAD_MAX = 100;

    private static final int NB_KERNEL_THREAD = 10;
    private final int nb_kernel_thread;

    private static final int KERNEL_TIMEOUT_SECOND_MIN = 1;
    private static final int KERNEL_TIMEOUT_SECOND_MAX = 60;

    private static final int KERNEL_TIMEOUT_SECOND = 10;
    private final int kernel_timeout_second;

    private static final long SLAVE_AFFINITY_TIMEOUT = 600_000; //10min
    private final long slave_affinity_timeout;

    private static final boolean NEW_INDEXING_DATE = true;
    private final boolean new_indexing_date;

    private static final boolean IS_MULTI_SEARCH_SERVER = false;
    private final boolean is_multi_search_server;

    private static final boolean IS_MULTI_VAULT = false;
    private final boolean is_multi_vault;

    private static final boolean IS_MULTI_VAULT_DISTINCT_IGNORED = false;
    private final boolean is_multi_vault_distinct_ignored;

    private static final CVDispatchStrategy CV_DISPATCH_STRATEGY = CVDispatchStrategy.FRESHNESS_FIRST;
    private final CVDispatchStrategy cv_dispatch_strategy;

    /**
     * After construction each map holds one entry per AvailableQueryEnum constant, -1 when its
     * property is absent; the fallback lookups near the end of the class read them.
     */
    private final EnumMap<AvailableQueryEnum, Integer> maxTotalTimeMS = new EnumMap<>(AvailableQueryEnum.class);
    private final EnumMap<AvailableQueryEnum, Integer> maxQueryTimeMS = new EnumMap<>(AvailableQueryEnum.class);
    private final EnumMap<AvailableQueryEnum, Integer> maxHitsPerSlice = new EnumMap<>(AvailableQueryEnum.class);
    private final SecurityConfig securityConfig;
    private final FCSURLConfig fcsUrlConfig;

    /**
     * Reads every setting from the one Helper in turn; a single Helper over one Properties object
     * means SecurityConfig and FCSURLConfig see the same file contents as the fields here.
     */
    private CVServletConfig(Helper helper) {
        this.service_unavailable = helper.getOrDefault("service_unavailable", SERVICE_UNAVAILABLE);
        this.service_debug_unavailable = helper.getOrDefault("service_debug_unavailable", SERVICE_DEBUG_UNAVAILABLE);
        this.source_name = helper.getOrDefault("source_name", SOURCE_NAME);

        this.enable_volume_search = helper.getOrDefault("enable_volume_search", ENABLE_VOLUME_SEARCH);
        this.enable_mono_ds6w = helper.getOrDefault("enable_mono_ds6w", ENABLE_MONO_DS6W);

        this.search_relevance_rank_date = helper.getOrDefault("search_relevance_rank_date", SEARCH_RELEVANCE_RANK_DATE);
        this.search_relevance_rank_owner = helper.getOrDefault("search_relevance_rank_owner", SEARCH_RELEVANCE_RANK_OWNER);
        this.search_relevance_rank_cs = helper.getOrDefault("search_relevance_rank_content_structure", SEARCH_RELEVANCE_RANK_CONTENT_STRUCTURE);

        this.search_client_socket_timeout_ms = helper.getOrDefault("search_client_socket_timeout_ms", SEARCH_CLIENT_SOCKET_TIMEOUT_MS);
        this.checkpoint_timeout_ms = helper.getOrDefault("checkpoint_timeout_ms", CHECKPOINT_TIMEOUT_MS, CHECKPOINT_TIMEOUT_MS_MIN, CHECKPOINT_TIMEOUT_MS_MAX);

        this.search_timeout = helper.getOrDefault("search_timeout", SEARCH_TIMEOUT);

        this.search_default_nls = helper.getOrDefault("search_default_nls", SEARCH_DEFAULT_NLS);
        this.use_dos_visu_2dt_for_3dreps = helper.getOrDefault("use_dos_visu_2dt_for_3dreps", USE_DOS_VISU_2DT_FOR_3DREPS);
        this.auto_wildcard = helper.getOrDefault("auto_wildcard", AUTO_WILDCARD);
        this.search_with_relationship = helper.getOrDefault("search_with_relationship", SEARCH_WITH_RELATIONSHIP);

        this.facet_max_depth = helper.getOrDefault("facet_max_depth", FACET_MAX_DEPTH, FACET_MAX_DEPTH_MIN, FACET_MAX_DEPTH_MAX);
        this.facet_max_per_level = helper.getOrDefault("facet_max_per_level", FACET_MAX_PER_LEVEL, FACET_MAX_PER_LEVEL_MIN, FACET_MAX_PER_LEVEL_MAX);
        this.max_cvsearch_query_size = helper.getOrDefault("max_cvsearch_query_size", MAX_CVSEARCH_QUERY_SIZE);
        this.max_fetched_results_navigate = helper.getOrDefault("max_fetched_results_navigate", MAX_FETCHED_RESULTS_NAVIGATE, MAX_FETCHED_RESULTS_NAVIGATE_MIN, MAX_FETCHED_RESULTS_NAVIGATE_MAX);

        this.search_resourceid_limit = helper.getOrDefault("search_resourceid_limit", SEARCH_RESOURCEID_LIMIT, SEARCH_RESOURCEID_LIMIT_MIN, SEARCH_RESOURCEID_LIMIT_MAX);

        this.expand_postprocess_items = helper.getOrDefault("expand_postprocess_items", EXPAND_POSTPROCESS_ITEMS);

        this.view_timeout_millisec = helper.getOrDefault("view_timeout_millisec", VIEW_TIMEOUT_MILLISEC);

        this.nb_kernel_thread = helper.getOrDefault("nb_kernel_thread", NB_KERNEL_THREAD, NB_KERNEL_THREAD_MIN, NB_KERNEL_THREAD_MAX);

        this.kernel_timeout_second = helper.getOrDefault("kernel_timeout_second", KERNEL_TIMEOUT_SECOND, KERNEL_TIMEOUT_SECOND_MIN, KERNEL_TIMEOUT_SECOND_MAX);
        this.new_indexing_date = helper.getOrDefault("new_indexing_date", NEW_INDEXING_DATE);

        this.slave_affinity_timeout = helper.getOrDefault("slave_affinity_timeout", SLAVE_AFFINITY_TIMEOUT);

        this.is_multi_search_server = helper.getOrDefault("is_multi_search_server", IS_MULTI_SEARCH_SERVER);
        this.is_multi_vault = helper.getOrDefault("is_multi_vault", IS_MULTI_VAULT);
        this.is_multi_vault_distinct_ignored = helper.getOrDefault("is_multi_vault_distinct_ignored", IS_MULTI_VAULT_DISTINCT_IGNORED);
        // The enum class is passed so that Helper can turn the property text into a
        // CVDispatchStrategy constant, with FRESHNESS_FIRST when the key is absent.
        this.cv_dispatch_strategy = helper.getOrDefault("cv_dispatch_strategy", CV_DISPATCH_STRATEGY, CVDispatchStrategy.class);

        maxHitsPerSlice.clear();
        maxQueryTimeMS.clear();
        maxTotalTimeMS.clear();

        // Three keys are formed from each constant's configName(); a configName of "x" gives
        // x_max_hits_per_slice, x_max_query_time and x_max_total_time.
        for (AvailableQueryEnum aqe : AvailableQueryEnum.values()) {
            final String configName = aqe.configName();
            maxHitsPerSlice.put(aqe, helper.getOrDefault(configName + "_max_hits_per_slice", -1));
            maxQueryTimeMS.put(aqe, helper.getOrDefault(configName + "_max_query_time", -1));
            maxTotalTimeMS.put(aqe, helper.getOrDefault(configName + "_max_total_time", -1));
        }
        // Built last, from the same Helper, so the two parts reflect the same Properties as this
        // instance.
        securityConfig = new SecurityConfig(helper);
        fcsUrlConfig = new FCSURLConfig(helper);
    }

    /**
     * True when StringUtils.isNullOrBlank rejects the catalina.home system property, that is when
     * it is set; it only chooses the initial value of instanceTimeOut below.
     */
    private static final boolean isCatalina = !StringUtils.isNullOrBlank(System.getProperty("catalina.home"));

    /**
     * Volatile because load(boolean) and every getter read it outside the class lock, and a reload
     * replaces it with a new object rather than changing fields in place.
     */
    private static volatile CVServletConfig instance = null;
    /**
     * -1 before any file read, 0 after a failed read, and otherwise the CRC32 of the last file
     * contents that were turned into an instance.
     */
    private static volatile long instanceCrc = -1L;
    /**
     * Only matters before the first file read: if load(Properties) installs an instance first, 0
     * makes the next load() re-read the file under Catalina, while Long.MAX_VALUE keeps the
     * installed instance until load(true). After any file read, the finally block in load(boolean)
     * resets it.
     */
    private static volatile long instanceTimeOut = isCatalina ? 0L : Long.MAX_VALUE;

    /**
     * Same as load(false): reuses the cached instance except for the first call and the
     * five-minute checks.
     */
    public static CVServletConfig load() {
        return load(false);
    }

    /**
     * Returns the current instance, which this call may just have replaced; without force, an
     * unchanged file leaves the same object in place.
     */
    public static CVServletConfig load(boolean force) {
        // A forced load bypasses the timeout and the CRC comparison below, so the file is rebuilt
        // into a new instance even if it is unchanged. The current instance stays readable until
        // then, so concurrent callers never see none.
        // Checked again under the class lock so that only one thread reloads when several see the
        // timeout expire at once.
        if (force || instance == null || System.currentTimeMillis() > instanceTimeOut) {
            synchronized (CVServletConfig.class) {
                // Created fresh for each attempt, so when the read fails it holds nothing, or only
                // what was read before an IOException, and the catch branch builds an instance
                // mostly from defaults.
                Properties properties = new Properties();
                if (force || instance == null || System.currentTimeMillis() > instanceTimeOut) {
                    // CheckedInputStream feeds every byte read into the CRC32. Properties.load
                    // reads to the end, so the checksum covers the whole file. A missing resource
                    // gives a null stream, whose first read throws the NullPointerException caught
                    // below.
                    try (CheckedInputStream inputStream = new CheckedInputStream(
                            CVServletConfig.class.getClassLoader().getResourceAsStream(CVSERVLET_CONFIG_FILENAME),
                            new CRC32())) {
                        properties.load(inputStream);
                        // An unchanged checksum keeps the old instance and skips logging; only the
                        // timeout is renewed in finally.
                        if (force || instance == null || inputStream.getChecksum().getValue() != instanceCrc) {
                            load(properties);
                            // Recorded only after load(properties) has built and set the new
                            // instance.
                            instanceCrc = inputStream.getChecksum().getValue();
                            Log.startup("[%s] cvServlet config file found here: %s", className, CVSERVLET_CONFIG_FILENAME);
                        }
                    } catch (IOException | NullPointerException e) {
                        // instanceCrc is non-zero only while the last read succeeded or before any
                        // read. So a file that disappears causes one rebuild with defaults and
                        // sets 0. Later checks, with the file still missing, do nothing. Trace:
                        // file read, crc C; file removed, C != 0 so rebuild and crc 0; five
                        // minutes on, crc 0 so skip.
                        if (force || instance == null || instanceCrc != 0L) {
                            load(properties);
                            instanceCrc = 0L;
                            Log.startup("[%s] cvServlet config file not found: %s", className, CVSERVLET_CONFIG_FILENAME);
                        }
                    } finally {
                        // Runs after a rebuild, an unchanged file and a failure alike, so the next
                        // check is 300_000 ms, five minutes, away in every case.
                        instanceTimeOut = System.currentTimeMillis() + 300_000L;
                    }
                }

            }
        }
        return instance;
    }

    /**
     * Static synchronized, so it takes the same class monitor as the block in load(boolean); the
     * call from there re-enters without blocking. Called directly, it installs an instance from
     * the given Properties without touching instanceCrc or instanceTimeOut.
     */
    public synchronized static CVServletConfig load(Properties properties) {
        try {
            // The assignment happens before finally runs, so logConfig reports the instance just
            // built.
            return instance = new CVServletConfig(new Helper(properties));
        } finally {
            instance.logConfig();
        }
    }

    /**
     * Appends the resource name, then its UTF-8 text. For a missing resource the name line is
     * already written when reading the null stream fails, so the log shows the name with no
     * content.
     */
    private static void logVersion(String versionFile, StringBuilder sb) {
        try (InputStream inputStream = CVServletConfig.class.getClassLoader()
                .getResourceAsStream("META-INF/resources/" + versionFile)) {
            sb.append('\n').append(versionFile).append('\n');
            sb.append(IOUtils.toString(inputStream, "UTF-8")).append('\n');
        } catch (IOException | NullPointerException e) {
            /* ignore */
        }
    }

    /**
     * Writes the two version resources, then each setting under its property key, the per-query
     * limits, and finally the security and FCS URL parts, all through Log.startup.
     */
    private void logConfig() {
        final StringBuilder infos = new StringBuilder();
        logVersion("CVServlet.version", infos);
        logVersion("ENOCVSearchUtils.version", infos);
        Log.startup(infos.toString());
        Log.startup("[CONFIG] %-50s %-10s", "service_debug_unavailable", service_debug_unavailable);
        Log.startup("[CONFIG] %-50s %-10s", "service_unavailable", service_unavailable);
        Log.startup("[CONFIG] %-50s %-10s", "search_timeout", search_timeout);
        Log.startup("[CONFIG] %-50s %-10s", "search_client_socket_timeout_ms", search_client_socket_timeout_ms);
        Log.startup("[CONFIG] %-50s %-10s", "checkpoint_timeout_ms", checkpoint_timeout_ms);

        Log.startup("[CONFIG] %-50s %-10s", "search_with_relationship", search_with_relationship);
        Log.startup("[CONFIG] %-50s %-10s", "search_default_nls", search_default_nls);
        Log.startup("[CONFIG] %-50s %-10s", "search_relevance_rank_date", search_relevance_rank_date);
        Log.startup("[CONFIG] %-50s %-10s", "search_relevance_rank_owner", search_relevance_rank_owner);
        Log.startup("[CONFIG] %-50s %-10s", "search_relevance_rank_content_structure", search_relevance_rank_cs);
        Log.startup("[CONFIG] %-50s %-10s", "search_resourceid_limit", search_resourceid_limit);
        Log.startup("[CONFIG] %-50s %-10s", "use_dos_visu_2dt_for_3dreps", use_dos_visu_2dt_for_3dreps);
        Log.startup("[CONFIG] %-50s %-10s", "auto_wildcard", auto_wildcard);

        Log.startup("[CONFIG] %-50s %-10s", "facet_max_depth", facet_max_depth);
        Log.startup("[CONFIG] %-50s %-10s", "facet_max_per_level", facet_max_per_level);

        Log.startup("[CONFIG] %-50s %-10s", "max_cvsearch_query_size", max_cvsearch_query_size);
        Log.startup("[CONFIG] %-50s %-10s", "max_fetched_results_navigate", max_fetched_results_navigate);

        Log.startup("[CONFIG] %-50s %-10s", "expand_postprocess_items", expand_postprocess_items);

        Log.startup("[CONFIG] %-50s %-10s", "enable_mono_ds6w", enable_mono_ds6w);
        Log.startup("[CONFIG] %-50s %-10s", "view_timeout_millisec", view_timeout_millisec);
        Log.startup("[CONFIG] %-50s %-10s", "enable_volume_search", enable_volume_search);
        Log.startup("[CONFIG] %-50s %-10s", "new_indexing_date", new_indexing_date);
        Log.startup("[CONFIG] %-50s %-10s", "slave_affinity_timeout", slave_affinity_timeout);

        Log.startup("[CONFIG] %-50s %-10s", "nb_kernel_thread", nb_kernel_thread);
        Log.startup("[CONFIG] %-50s %-10s", "kernel_timeout_second", kernel_timeout_second);

        Log.startup("[CONFIG] %-50s %-10s", "is_multi_search_server", is_multi_search_server);
        Log.startup("[CONFIG] %-50s %-10s", "is_multi_vault", is_multi_vault);
        Log.startup("[CONFIG] %-50s %-10s", "is_multi_vault_distinct_ignored", is_multi_vault_distinct_ignored);
        Log.startup("[CONFIG] %-50s %-10s", "cv_dispatch_strategy", cv_dispatch_strategy);
        for(AvailableQueryEnum aqe : AvailableQueryEnum.values()){
            // Labels here come from the constant's name() with a trailing "_v" and digits removed
            // before lowercasing, not from configName(); a name "search_v2" gives "search". So a
            // label need not match the property key the value was read from.
            final String name = aqe.name().replaceAll("_v[0-9]+$", "").toLowerCase(Locale.ROOT);
            Log.startup("[CONFIG] %-50s %-10s", name + "_max_hits_per_slice", this.maxHitsPerSlice.getOrDefault(aqe, -1));
            Log.startup("[CONFIG] %-50s %-10s", name + "_max_query_time", this.maxQueryTimeMS.getOrDefault(aqe, -1));
            Log.startup("[CONFIG] %-50s %-10s", name + "_max_total_time", this.maxTotalTimeMS.getOrDefault(aqe, -1));
        }

        this.securityConfig.logConfig();
        this.fcsUrlConfig.logConfig();
    }

    /**
     * Package-private accessor that FCSURLConfig's static getters use to reach the FCS URL modes
     * of the current instance.
     */
    FCSURLConfig fcsUrlConfig(){
        return fcsUrlConfig;
    }

    SecurityConfig securityConfig(){
        return securityConfig;
    }

    /**
     * Logs every environment variable with its value, then the current config. If load() rebuilds
     * the instance here, the config is logged twice, once by load(Properties) and once by this
     * call.
     */
    public static void logFullConfig() {
        for (Map.Entry env : System.getenv().entrySet()) {
            Log.startup("[%s] %s\t\t\t\t%s", className, env.getKey(), env.getValue());
        }
        CVServletConfig.load().logConfig();
    }

    /**
     * Every getter goes through load(), so any read can trigger the five-minute file check. Two
     * getters called one after the other may read from different instances if a reload happens in
     * between.
     */
    public static boolean serviceDebugUnavailable() {
        return CVServletConfig.load().service_debug_unavailable;
    }

    public static boolean serviceUnavailable() {
        return CVServletConfig.load().service_unavailable;
    }

    public static String sourceName() {
        return CVServletConfig.load().source_name;
    }

    public static int searchTimeout() {
        return CVServletConfig.load().search_timeout;
    }

    public static int searchClientSocketTimeoutMs() {
        return CVServletConfig.load().search_client_socket_timeout_ms;
    }

    public static int checkpointTimeoutMs() {
        return CVServletConfig.load().checkpoint_timeout_ms;
    }

    public static int search_resourceid_limit() {
        return CVServletConfig.load().search_resourceid_limit;
    }

    public static boolean searchWithRelationship() {
        return CVServletConfig.load().search_with_relationship;
    }

    public static boolean searchWithNLS() {
        return CVServletConfig.load().search_default_nls;
    }

    public static boolean useDosVisu2DTWhenAvailable() {
        return CVServletConfig.load().use_dos_visu_2dt_for_3dreps;
    }

    public static boolean autoWildcard() {
        return CVServletConfig.load().auto_wildcard;
    }

    public static int facetMaxDepth() {
        return CVServletConfig.load().facet_max_depth;
    }

    public static int facetMaxPerLevel() {
        return CVServletConfig.load().facet_max_per_level;
    }

    public static double searchRelevanceRank_Date() {
        return CVServletConfig.load().search_relevance_rank_date;
    }

    public static double searchRelevanceRank_Owner() {
        return CVServletConfig.load().search_relevance_rank_owner;
    }

    public static double searchRelevanceRank_ContentStructure() {
        return CVServletConfig.load().search_relevance_rank_cs;
    }

    public static int viewTimeoutMillisec() {
        return CVServletConfig.load().view_timeout_millisec;
    }

    public static boolean isMonoDs6wEnabled() {
        return CVServletConfig.load().enable_mono_ds6w;
    }

    public static boolean isVolumeQueryEnabledOnTheCloud() {
        return CVServletConfig.load().enable_volume_search;
    }

    public static int nbKernelThread() {
        return CVServletConfig.load().nb_kernel_thread;
    }

    public static int kernelTimeoutSecond() {
        return CVServletConfig.load().kernel_timeout_second;
    }

    public static boolean isNewIndexingDate() {
        return CVServletConfig.load().new_indexing_date;
    }

    public static long getSlaveAffinityTimeout() {
        return CVServletConfig.load().slave_affinity_timeout;
    }

    public static boolean expandPostProcessItems() {
        return CVServletConfig.load().expand_postprocess_items;
    }

    /**
     * Only a positive value counts, so 0 and -1 both defer to aqe.fallbackConf(), recursively,
     * until a positive value or a null constant. Trace: aqe has -1 and its fallback has 5000, so
     * 5000 is returned. EnumMap.getOrDefault(null, -1) yields -1, so a chain ending in null
     * returns -1. Each step calls load() again.
     */
    public static int maxTotalTimeMS(String version, AvailableQueryEnum aqe) {
        int maxTotalTime = CVServletConfig.load().maxTotalTimeMS.getOrDefault(aqe, -1);
        return maxTotalTime > 0 || null == aqe ? maxTotalTime : maxTotalTimeMS(version, aqe.fallbackConf());
    }

    /**
     * Same fallback walk as maxTotalTimeMS, over the per-query maximum query times.
     */
    public static int maxQueryTimeMS(String version, AvailableQueryEnum aqe) {
        int maxQueryTime = CVServletConfig.load().maxQueryTimeMS.getOrDefault(aqe, -1);
        return maxQueryTime > 0 || null == aqe ? maxQueryTime : maxQueryTimeMS(version, aqe.fallbackConf());
    }

    /**
     * Same fallback walk as maxTotalTimeMS, over the per-query maximum hits per slice.
     */
    public static int maxHitsPerSlice(String version, AvailableQueryEnum aqe) {
        int maxHits = CVServletConfig.load().maxHitsPerSlice.getOrDefault(aqe, -1);
        return maxHits > 0 || null == aqe ? maxHits : maxHitsPerSlice(version, aqe.fallbackConf());
    }

    public static boolean isMultiSearchServer() {
        return CVServletConfig.load().is_multi_search_server;
    }

    public static boolean isMultiVault() {
        return CVServletConfig.load().is_multi_vault;
    }

    public static boolean isMultiVaultDistinctIgnored() {
        return CVServletConfig.load().is_multi_vault_distinct_ignored;
    }

    public static CVDispatchStrategy cvDispatchStrategy() {
        return CVServletConfig.load().cv_dispatch_strategy;
    }

    public static int maxCVSearchQuerySize(){
        return CVServletConfig.load().max_cvsearch_query_size;
    }

    public static int maxFetchedResultsNavigate(){
        return CVServletConfig.load().max_fetched_results_navigate;
    }
}
