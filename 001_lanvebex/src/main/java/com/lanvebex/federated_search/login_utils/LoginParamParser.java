package com.lanvebex.federated_search.login_utils;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;

import jakarta.json.stream.JsonParser;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sign-in keys a request body may carry beside its query keys: "SecurityContext" and "tenant",
 * each a string. They set nothing on the query; their values are collected in the caller's map
 * when it gives one, and dropped otherwise.
 */
public final class LoginParamParser {

    public static final String SECURITY_CONTEXT = "SecurityContext";
    public static final String TENANT = "tenant";

    private static final List<String> LOGIN_KEYS = Arrays.asList(SECURITY_CONTEXT, TENANT);

    private LoginParamParser() {
    }

    public static boolean isLoginParameter(String key) {
        return LOGIN_KEYS.contains(key);
    }

    /**
     * Reads the value of key when it is a sign-in key.
     *
     * @return false, reading nothing, for any other key
     */
    public static boolean parseLoginParameter(JsonParser parser, SearchQueryParam param, Map<String, Set<String>> paramSetAPI,
            String key) throws ParsingException {
        if (!isLoginParameter(key)) {
            return false;
        }
        String value = JSONUtils.parseString(parser, key);
        if (paramSetAPI != null) {
            paramSetAPI.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
        }
        return true;
    }
}
