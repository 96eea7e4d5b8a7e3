// Stand-in for the maker's suggest servlet library: not the real product. Asks the search engine
// stand-in (stubs.engine.Engine) for suggestions.
package com.lanvebex.generic_suggest_servlet;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.engine.Engine;

/**
 * Pre-suggest: request parameters {@code q} (the typed prefix, required) and {@code max} (how many
 * suggestions, default 10). The subclass names the engine's address and port, the tenant and the
 * user's security tokens ({@code security=T1&security=T2}); the engine answers the labels and names
 * starting with the prefix that those tokens may read. Answer:
 * {@code {"q":prefix,"suggestions":[...]}}. No tokens (null) is refused: 403.
 */
public abstract class GenericSuggestServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(GenericSuggestServlet.class);
    private static final int DEFAULT_MAX = 10;

    protected abstract String getCVAdress(HttpServletRequest request) throws Exception;

    protected abstract int getCVPort(HttpServletRequest request) throws Exception;

    protected abstract String getTenant(HttpServletRequest request) throws Exception;

    protected abstract String getSecurityTokens(HttpServletRequest request) throws Exception;

    /** Called once per answered request: the query without and with the security tokens, and the answer. */
    protected abstract void log(String query, String querySecure, String answer);

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String prefix = request.getParameter("q");
        int max;
        try {
            max = request.getParameter("max") == null ? DEFAULT_MAX : Integer.parseInt(request.getParameter("max"));
        } catch (NumberFormatException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "max is not a number");
            return;
        }
        if (prefix == null || prefix.isBlank()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "missing q");
            return;
        }
        String answer, query, querySecure;
        try {
            String host = getCVAdress(request);
            int port = getCVPort(request);
            String tenant = getTenant(request);
            String tokens = getSecurityTokens(request);
            if (tokens == null) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "no security tokens");
                return;
            }
            if (host == null || host.isBlank() || port <= 0) {
                throw new IllegalStateException("no search engine address: " + host + ":" + port);
            }
            query = "http://" + host + ":" + port + "/suggest?q=" + enc(prefix) + "&max=" + max + "&tenant=" + enc(tenant);
            querySecure = query + "&" + tokens;
            JsonArrayBuilder suggestions = Json.createArrayBuilder();
            Engine.get().suggest(prefix, max, tokens(tokens)).forEach(suggestions::add);
            answer = Json.createObjectBuilder().add("q", prefix).add("suggestions", suggestions).build().toString();
        } catch (Exception e) {
            logger.error("suggest failed for {}", prefix, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }
        log(query, querySecure, answer);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(answer);
    }

    /** The values of the security=... parts. */
    private static List<String> tokens(String securityParams) {
        List<String> out = new ArrayList<>();
        for (String part : securityParams.split("&")) {
            if (part.startsWith("security=")) out.add(part.substring("security=".length()));
        }
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
