package com.lanvebex.cv;

import com.lanvebex.cv.security.IndexedSecurityEnum;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Holds the servlet settings read from cvServlet.properties on the class path. Each setting has a
 * default constant and a live static field that load() fills, and the getters below return the
 * live value.
 */
public class CVServletConfig {
    
    private static final String className = CVServletConfig.class.getSimpleName();
    
    private static final String CVSERVLET_CONFIG_FILENAME = "cvServlet.properties";
    private static final Properties prop = new Properties();

    private static final boolean SERVICE_UNAVAILABLE = false;
    private static boolean service_unavailable;
    private static final boolean SERVICE_DEBUG_UNAVAILABLE = false;
    private static boolean service_debug_unavailable;

    private static final String SOURCE_NAME = "3dspace";
    private static String source_name;
    private static final boolean LOG_ACTIVE = true;
    private static boolean log_active;
    private static final String LOG_LEVEL = "DEBUG";
    private static String log_level;
    
    /** Timeout for each search. */
    private static final int SEARCH_TIMEOUT = -1;
    private static int search_timeout;
    // Parameter for the relevance rank
    private static final double SEARCH_RELEVANCE_RANK_A = 7.716049382716049e-07;
    private static double search_relevance_rank_a;
    private static final double SEARCH_RELEVANCE_RANK_B = 5.;
    private static double search_relevance_rank_b;
    
    private static final boolean SEARCH_AUTO_WILDCARD = false;
    private static boolean search_auto_wildcard;
    
    private static final boolean EXPAND_AUTO_WILDCARD = true;
    private static boolean expand_auto_wildcard;
    
    /** Enable the search on the indexed relationships */
    private static final boolean SEARCH_WITH_RELATIONSHIP = false;
    private static boolean search_with_relationship;

    /**
     * 1 << 17 = 131072.
     */
    private static final int HIT_BUFFER_CAPACITY = 1 << 17;
    private static int hit_buffer_capacity;
    
    /**
     * 1 << 21 = 2097152.
     */
    private static final int PATH_BUFFER_CAPACITY = 1 << 21;
    private static int path_buffer_capacity;

    private static final int VIEW_TIMEOUT_MILLISEC = 10000;
    private static int view_timeout_millisec;

    private static final IndexedSecurityEnum ENABLE_INDEXED_SECURITY = IndexedSecurityEnum.POSTPROCESS_MAYBENO_YES_MAYBEYES;
    private static IndexedSecurityEnum enable_indexed_security;

    private static boolean isCloud;
    
    static {
        // Runs once when the class is first used, so settings are ready before any getter is
        // called.
        load();
        String pod = System.getenv("PodDefinitionName");
        // This is computed only here, so a later call to load() does not refresh it. Both a
        // missing and an empty PodDefinitionName count as not cloud.
        isCloud = pod != null && !pod.isEmpty();
    }

    /***
     * Retrieve a parameter in prop and convert the value in boolean.
     * @param key the key to find the parameter
     * @param default_value in case the parameter is not found or the value cannot be read
     * @return the value associated in prop
     */
    private static boolean getOrDefault(String key, boolean default_value) {
        // Boolean.parseBoolean gives false for any text other than "true", ignoring case. A
        // mistyped value such as "yes" therefore gives false, not the default, even where the
        // default is true.
        final String value = (String) prop.get(key);
        return value == null ? default_value : Boolean.parseBoolean(value);
    }

    /***
     * Retrieve a parameter in prop and convert the value in enum clazz.
     * @param <T> Type of the enum to convert the value
     * @param key the key to find the parameter
     * @param default_value in case the parameter is not found or the value cannot be read
     * @param clazz Type of the enum to convert the value
     * @return the value associated in prop
     */
    private static <T extends Enum<T>> T getOrDefault(String key, T default_value, Class<T> clazz) {
        String value = (String) prop.get(key);
        try {
            // Enum.valueOf needs the exact, case-sensitive constant name. An unknown name throws,
            // and the catch below logs it and falls back to the default.
            return value == null ? default_value : Enum.valueOf(clazz, value);
        } catch(RuntimeException e) {
            Log.logger.info("[{}] Error {}", className, value, e);
            return default_value;
        }
    }

    /***
     * Retrieve a parameter in prop and convert the value in String.
     * @param key the key to find the parameter
     * @param default_value in case the parameter is not found or the value cannot be read
     * @return the value associated in prop
     */
    private static String getOrDefault(String key, String default_value) {
        final String value = (String) prop.get(key);
        return value == null ? default_value : value;
    }

    /***
     * Retrieve a parameter in prop and convert the value in int.
     * @param key the key to find the parameter
     * @param default_value in case the parameter is not found or the value cannot be read
     * @return the value associated in prop
     */
    private static int getOrDefault(String key, int default_value) {
        String value = (String) prop.get(key);
        int return_value = default_value;
        try {
            // Properties keeps trailing spaces in a value, and Integer.parseInt rejects them. A
            // value like "10 " is logged and replaced by the default.
            if (value != null) return_value = Integer.parseInt(value);
        } catch(NumberFormatException e) {
            Log.logger.info("[{}] Error Invalid number {}", className, value, e);
        }
        return return_value;
    }
    
    /***
     * Retrieve a parameter in prop and convert the value in double.
     * @param key the key to find the parameter
     * @param default_value in case the parameter is not found or the value cannot be read
     * @return the value associated in prop
     */
    private static double getOrDefault(String key, double default_value) {
        String value = (String) prop.get(key);
        double return_value = default_value;
        try {
            // Double.parseDouble accepts exponent notation such as 7.7e-07, and also "NaN" and
            // "Infinity".
            if (value != null) return_value = Double.parseDouble(value);
        } catch(NumberFormatException e) {
            Log.logger.info("[{}] Error Invalid number {}", className, value, e);
        }
        return return_value;
    }
    
    /** Set all the default value */
    private static void setDefaultValue() {
        service_unavailable = SERVICE_UNAVAILABLE;
        service_debug_unavailable = SERVICE_DEBUG_UNAVAILABLE;
        source_name = SOURCE_NAME;
        log_active = LOG_ACTIVE;
        log_level = LOG_LEVEL;
        search_timeout = SEARCH_TIMEOUT;
        search_auto_wildcard = SEARCH_AUTO_WILDCARD;
        expand_auto_wildcard = EXPAND_AUTO_WILDCARD;
        search_with_relationship = SEARCH_WITH_RELATIONSHIP;
        search_relevance_rank_a = SEARCH_RELEVANCE_RANK_A;
        search_relevance_rank_b = SEARCH_RELEVANCE_RANK_B;
        hit_buffer_capacity = HIT_BUFFER_CAPACITY;
        path_buffer_capacity = PATH_BUFFER_CAPACITY;
        view_timeout_millisec = VIEW_TIMEOUT_MILLISEC;
        enable_indexed_security = ENABLE_INDEXED_SECURITY;
    }
    
    /** Load the parameters and log the configuration */
    public static void load() {
        // Defaults are reset and prop is cleared first, so a repeated load() never keeps values
        // from an earlier file.
        setDefaultValue();
        prop.clear();
        try (InputStream input = CVServletConfig.class.getClassLoader().getResourceAsStream(CVSERVLET_CONFIG_FILENAME);) {
            // When the file is absent, getResourceAsStream returns null and load(null) throws
            // NullPointerException, which the catch handles.
            prop.load(input);
        } catch (IOException | NullPointerException ex) {
            // With no readable file, every setting keeps its default, and neither the "Found"
            // message nor the configuration is logged.
            return;
        }

        // parameters
        service_unavailable = getOrDefault("service_unavailable", SERVICE_UNAVAILABLE);
        service_debug_unavailable = getOrDefault("service_debug_unavailable", SERVICE_DEBUG_UNAVAILABLE);
        source_name = getOrDefault("source_name", SOURCE_NAME);
        log_active = getOrDefault("log_active", LOG_ACTIVE);
        log_level = getOrDefault("log_level", LOG_LEVEL);
        enable_indexed_security = getOrDefault("enable_indexed_security", ENABLE_INDEXED_SECURITY, IndexedSecurityEnum.class);
        search_relevance_rank_a = getOrDefault("search_relevance_rank_a", SEARCH_RELEVANCE_RANK_A);
        search_relevance_rank_b = getOrDefault("search_relevance_rank_b", SEARCH_RELEVANCE_RANK_B);
        search_timeout = getOrDefault("search_timeout", SEARCH_TIMEOUT);
        search_auto_wildcard = getOrDefault("search_auto_wildcard", SEARCH_AUTO_WILDCARD);
        expand_auto_wildcard = getOrDefault("expand_auto_wildcard", EXPAND_AUTO_WILDCARD);
        search_with_relationship = getOrDefault("search_with_relationship", SEARCH_WITH_RELATIONSHIP);
        hit_buffer_capacity = getOrDefault("hit_buffer_capacity", HIT_BUFFER_CAPACITY);
        path_buffer_capacity = getOrDefault("path_buffer_capacity", PATH_BUFFER_CAPACITY);
        view_timeout_millisec = getOrDefault("view_timeout_millisec", VIEW_TIMEOUT_MILLISEC);
        
        Log.logger.info("[{}] Found the cvServlet config file: {}", className, CVSERVLET_CONFIG_FILENAME);
        logConfig();
    }
    
    /**
     * Appends the content of META-INF/resources/<name>, read as UTF-8, to sb. The name line is
     * appended before the read, so it still appears when the file is missing or unreadable.
     */
    private static void logVersion(String name, StringBuilder sb) {
        try (InputStream versionFileInput = CVServletConfig.class
                .getClassLoader().getResourceAsStream("META-INF/resources/" + name)) {
            sb.append('\n').append(name).append('\n');
            // A missing resource gives a null stream, so this throws NullPointerException, caught
            // below.
            sb.append(IOUtils.toString(versionFileInput, "UTF-8"));
        } catch (IOException ex) {
            /*-----------------------------}
            {  Exception ignored           }
            {- - - - - - - - - - - - - - - */

        } catch (NullPointerException e) {
            /*-----------------------------}
            { File does not exist          }
            {- - - - - - - - - - - - - - - */

        }
    }
    
    /** Log the current configuration */
    public static void logConfig(){
        // Version texts go out as one message, then one formatted line per setting using
        // Helper.formatString.
        StringBuilder sb = new StringBuilder();
        logVersion("CVServlet.version", sb);
        logVersion("ENOCVSearchUtils.version", sb);
        Log.logger.info(sb.toString());
        Log.logger.info(String.format(Helper.formatString, "service_debug_unavailable", service_debug_unavailable));
        Log.logger.info(String.format(Helper.formatString, "service_unavailable", service_unavailable));
        Log.logger.info(String.format(Helper.formatString, "log_active", log_active));
        Log.logger.info(String.format(Helper.formatString, "log_level", log_level));
        Log.logger.info(String.format(Helper.formatString, "enable_indexed_security", enable_indexed_security));
        Log.logger.info(String.format(Helper.formatString, "search_timeout", search_timeout));
        Log.logger.info(String.format(Helper.formatString, "search_with_relationship", search_with_relationship));
        Log.logger.info(String.format(Helper.formatString, "search_auto_wildcard", search_auto_wildcard));
        Log.logger.info(String.format(Helper.formatString, "expand_auto_wildcard", expand_auto_wildcard));
        Log.logger.info(String.format(Helper.formatString, "search_relevance_rank_a", search_relevance_rank_a));
        Log.logger.info(String.format(Helper.formatString, "search_relevance_rank_b", search_relevance_rank_b));
        Log.logger.info(String.format(Helper.formatString, "hit_buffer_capacity", hit_buffer_capacity));
        Log.logger.info(String.format(Helper.formatString, "path_buffer_capacity", path_buffer_capacity));
        Log.logger.info(String.format(Helper.formatString, "view_timeout_millisec", view_timeout_millisec));
    }

    /**
     * Logs every environment variable of the process at info level, then the same output as
     * logConfig().
     */
    public static void logFullConfig() {
        Map<String, String> envVar = System.getenv();
        for (Map.Entry<String, String> entry : envVar.entrySet()) {
            Log.logger.info("[{}] {}\t\t\t\t{}", className, entry.getKey(), entry.getValue());
        }
        logConfig();
    }

    public static boolean serviceDebugUnavailable() { return service_debug_unavailable; }
    
    public static boolean isCloud() {
        return isCloud;
    }
    
    public static boolean serviceUnavailable() { return service_unavailable; }

    public static String sourceName() { return source_name; }

    public static boolean logActive() { return log_active; }

    public static String logLevel() { return log_level; }
    
    public static IndexedSecurityEnum enableIndexedSecurity() { return enable_indexed_security; }

    public static int searchTimeout() { return search_timeout; }

    public static boolean searchAutoWildcard() { return search_auto_wildcard; }
    
    public static boolean expandAutoWildcard() { return expand_auto_wildcard; }

    public static boolean searchWithRelationship() { return search_with_relationship; }

    public static double searchRelevanceRank_A() { return search_relevance_rank_a; }

    public static double searchRelevanceRank_B() { return search_relevance_rank_b; }
    
    public static int hitBufferCapacity() { return hit_buffer_capacity; }
    
    public static int pathBufferCapacity() { return path_buffer_capacity; }
    
    public static int viewTimeoutMillisec() { return view_timeout_millisec; }
}
