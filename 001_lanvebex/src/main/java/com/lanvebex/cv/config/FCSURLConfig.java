/*
 * Holds one FCS URL Mode for each request kind: search, suggest, expand, fetch and navigation.
 * CVServletConfig builds it from its own Helper, reading each mode from its property with DIRECT
 * as the default. The static getters return the mode the caller passes when it is not null, and
 * otherwise the mode of the current CVServletConfig instance, fetched through load(false).
 */
package com.lanvebex.cv.config;

import com.lanvebex.cv.Log;
import com.lanvebex.federated_search.fcs.Mode;

public class FCSURLConfig {
    private static final Mode SEARCH_FCS_URL_Mode = Mode.DIRECT;
    private Mode search_fcs_url_mode;

    private static final Mode SUGGEST_FCS_URL_Mode = Mode.DIRECT;
    private Mode suggest_fcs_url_mode;


    private static final Mode EXPAND_FCS_URL_Mode = Mode.DIRECT;
    private Mode expand_fcs_url_mode;

    private static final Mode FETCH_FCS_URL_Mode = Mode.DIRECT;
    private Mode fetch_fcs_url_mode;

    private static final Mode NAVIGATION_FCS_URL_Mode = Mode.DIRECT;
    private Mode navigation_fcs_url_mode;


    /**
     * Package-private and called only from the CVServletConfig constructor here, so a new set of
     * modes exists only when the whole configuration is rebuilt.
     */
    FCSURLConfig(Helper helper) {
        this.search_fcs_url_mode = helper.getOrDefault("search_fcs_url_mode", SEARCH_FCS_URL_Mode, Mode.class);

        this.suggest_fcs_url_mode = helper.getOrDefault("suggest_fcs_url_mode", SUGGEST_FCS_URL_Mode, Mode.class);

        this.expand_fcs_url_mode = helper.getOrDefault("expand_fcs_url_mode", EXPAND_FCS_URL_Mode, Mode.class);

        this.fetch_fcs_url_mode = helper.getOrDefault("fetch_fcs_url_mode", FETCH_FCS_URL_Mode, Mode.class);

        this.navigation_fcs_url_mode = helper.getOrDefault("navigation_fcs_url_mode", NAVIGATION_FCS_URL_Mode, Mode.class);
    }

    void logConfig() {
        Log.startup("[CONFIG] %-50s %-10s", "search_fcs_url_mode", search_fcs_url_mode);
        Log.startup("[CONFIG] %-50s %-10s", "suggest_fcs_url_mode", suggest_fcs_url_mode);
        Log.startup("[CONFIG] %-50s %-10s", "expand_fcs_url_mode", expand_fcs_url_mode);
        Log.startup("[CONFIG] %-50s %-10s", "fetch_fcs_url_mode", fetch_fcs_url_mode);
        Log.startup("[CONFIG] %-50s %-10s", "navigation_fcs_url_mode", navigation_fcs_url_mode);
    }

    /**
     * Returns mode unless it is null, in which case it returns elese.
     */
    private static Mode orElse(final Mode mode, final Mode elese){
        return null == mode ? elese : mode;
    }

    /**
     * The configured value is an argument, so it is evaluated before orElse runs. Every call
     * therefore goes through load(false) and may trigger the periodic file check, even when mode
     * is not null. searchFCSURLMode(null) returns the configured mode, DIRECT by default.
     */
    public static Mode searchFCSURLMode(Mode mode) {
        return orElse(mode, CVServletConfig.load(false).fcsUrlConfig().search_fcs_url_mode);
    }

    public static Mode suggestFCSURLMode(Mode mode) {
        return orElse(mode, CVServletConfig.load(false).fcsUrlConfig().suggest_fcs_url_mode);
    }

    public static Mode expandFCSURLMode(Mode mode) {
        return orElse(mode, CVServletConfig.load(false).fcsUrlConfig().expand_fcs_url_mode);
    }

    public static Mode fetchFCSURLMode(Mode mode) {
        return orElse(mode, CVServletConfig.load(false).fcsUrlConfig().fetch_fcs_url_mode);
    }

    public static Mode navigationFCSURLMode(Mode mode) {
        return orElse(mode, CVServletConfig.load(false).fcsUrlConfig().navigation_fcs_url_mode);
    }
}
