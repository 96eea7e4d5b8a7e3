package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.isalive.SGIClient;
import com.lanvebex.cv.query.utils.EasyOnBehalf;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.registry.client.RegistryClientException;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;

/**
 * Sends navigate queries to SGI through on-behalf cookies, then turns the JSON answer into
 * navigate output.
 */
public class NavigateSGIQueryHandler {
    /**
     * logger
     */
    private static final Logger logger = Log.logger(NavigateSGIQueryHandler.class);

    /**
     * redirectQueryToSGI parameter for NAVIGATE query. When it's set to true for NAVIGATE on the cloud, it will use SGI to respond to the query.
     */
    public static final String QUERY_REDIRECT_TO_SGI = "redirectQueryToSGI";

    /**
     *  This function is used in order to get information about the cloud view backend and perform a navigate query.
     *
     * @param cloudViewUrl The current URL of Cloud View backend.
     * @param platformUrl The current URL of the platform (will be used for on-behalf)
     * @param navigateQuery The current navigateQuery that was extracted from the pathparam map
     * @param servletParam servlet parameters. Used to retrieve cloud url and MxContext
     * @return The response of the SGI server
     */
    public static CloseableHttpResponse SGIProcess(String cloudViewUrl, String platformUrl, String navigateQuery, CVServletParam servletParam)
            throws CVServletException, EasyOnBehalf.OnBehalfException, IOException {
        // The full url that will be used for this NavigateToSGI query
        String url = cloudViewUrl + "/sgi-manager/api/11/navigation/navigationQuery";
        // The health check URL used to get the on-behalf cookies
        String healthCheckUrl = cloudViewUrl + "/sgi-manager/api/healthcheck";
        // A missing M1 context aborts the call before any request is sent. Role and user are
        // URL-encoded into the query string, which is reused unchanged on the retry.
        Context m1Context = ((MatrixServices) servletParam.services()).getM1Context();
        String mxSecParamStr = "";
        if (m1Context != null) {
            // If we have the M1 context, it is used to add the MX context in order to retrieve the multi-role data
            mxSecParamStr = "?SecurityContext=" + URLEncoder.encode(m1Context.getRole(), StandardCharsets.UTF_8)
                    + "&User=" + URLEncoder.encode(m1Context.getUser(), StandardCharsets.UTF_8);

        } else {
            // If we don't have any M1Context, we throw an error as cloud view must have one context.
            throw new CVServletException("Cannot retrieve M1Context, query is aborted");
        }
        if (SGIClient.httpClient == null) {
            throw new CVServletException("SGI http client could not be built, see previous error");
        }
        servletParam.timer.start(Timer.Event.ON_BEHALF_PROCESS_TIME);
        try {
            // We will create an on-behalf instance to then supply the cookies.
            EasyOnBehalf onBehalf = new EasyOnBehalf(Log.logger(EasyOnBehalf.class));
            // We initialise refreshCookies to false, cached on-behalf cookies are reused first
            boolean refreshCookies = false;
            CookieStore cookieStore = null;
            // An on-behalf failure on this first, cached attempt is swallowed and leaves
            // cookieStore null, which forces the refresh below. A failure during that refresh
            // propagates.
            try {
                cookieStore = onBehalf.getCookieStore(platformUrl, healthCheckUrl, refreshCookies);
            } catch (EasyOnBehalf.OnBehalfException igno) {
                // If an exception is triggered, then that means that the cookies obtained (or the ones from the cache)
                // are not correct or altered, we will try to refresh them to see if it works.
                logger.debug("Exception during getCookieStore found, will retry");
            }
            // We check if we have retrieved the cookie store, if not, we will need to refresh them, which we do by
            // executing getCookieStore again. If they were invalid, we will call getCookieStore again if the response
            // received by SGI is not a 200
            if (cookieStore == null || cookieStore.getCookies().isEmpty()) {
                logger.debug("No cookie found .. try to refresh them");
                // refreshCookies now records that fresh cookies are in use, so a non-200 answer
                // below is not retried.
                refreshCookies = true;
                cookieStore = onBehalf.getCookieStore(platformUrl, healthCheckUrl, refreshCookies);
            }

            // We will create the http Post message in order to send this to SGI. The URL will contain the Security
            // Context and the user
            HttpPost httpRequest = new HttpPost(url + mxSecParamStr);
            // We create the HTTP Context, which is used in order to hold the cookies
            HttpContext httpContext = new BasicHttpContext();
            // Cookies go on a per-call context rather than on the shared SGIClient.httpClient, so
            // each call sends its own store.
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            httpRequest.setHeader("Content-type", "application/json");
            StringEntity queryContent = new StringEntity(navigateQuery, StandardCharsets.UTF_8);
            httpRequest.setEntity(queryContent);
            servletParam.timer.stop(Timer.Event.ON_BEHALF_PROCESS_TIME);
            // Now we have make our navigate query, we will execute it using the pre-existing HTTP client
            servletParam.timer.start(Timer.Event.SGI_CALL);
            CloseableHttpResponse response = SGIClient.httpClient.execute(httpRequest, httpContext);
            // If we get another HTTP CODE than 200, it might correspond to a fail in the on-behalf. It can happen when
            // the on-behalf cookies are corrupted.
            if (response.getStatusLine().getStatusCode() != 200) {
                // There is at most one retry, and only when the first try used cached cookies. The
                // same request object is sent again with the refreshed store.
                logger.debug("Response code is not 200 : " + response.getStatusLine());
                // We will close the result in order to avoid infinite waiting (socket closing)
                response.close();
                // In place of an infinite loop !
                if (!refreshCookies) {
                    logger.debug("We will try to reconnect");
                    refreshCookies = true;
                    cookieStore = onBehalf.getCookieStore(platformUrl, healthCheckUrl, refreshCookies);
                    httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                    // We will retry our SGI call
                    response = SGIClient.httpClient.execute(httpRequest, httpContext);
                }
            }
            servletParam.timer.stop(Timer.Event.SGI_CALL);
            // If the query still didn't go through, that means that it might be a more serious issue, we'll throw an
            // error
            if (response.getStatusLine().getStatusCode() != 200) {
                response.close();
                throw new CVServletException("Cannot connect to SGI, call return " +
                        response.getStatusLine().getStatusCode() + " code");
            } else {
                // The response is returned open; the caller owns it and must read and close it.
                return response;
            }
        } finally {
            // Both timers are stopped again here so that an exception in either phase still ends
            // its timing.
            servletParam.timer.stop(Timer.Event.SGI_CALL);
            servletParam.timer.stop(Timer.Event.ON_BEHALF_PROCESS_TIME);

            logger.debug(servletParam.timer.toString(Timer.Event.ON_BEHALF_PROCESS_TIME));
            logger.debug(servletParam.timer.toString(Timer.Event.SGI_CALL));
        }
    }

    /**
     * This function is used in order to verify if the current query shall be forwarded to SGI
     * WARNING -> If ON-PREM, we always return FALSE
     * 
     * @param servletParam Current servlet query parameters, necessary to retrieve pathparams
     * @param navigateParam Current param for the navigate query (used for pnp)
     * @return true If query needs to be forwared to SGI for REVA, false if not
     */
    public static boolean isQuerytoSGI(CVServletParam servletParam, NavigateParam navigateParam) {
        // Precedence: an environment value of "true" wins; then a request parameter with exactly
        // one value decides either way; then the pnp flag. Example: no environment value,
        // parameter ["false"] and pnp flag true gives false. Any other environment value is
        // ignored, and two parameter values fall through to the pnp flag.
        if (servletParam.isCloud()) {
            // We will retrieve the input param given; if it has exactly one member, its value decides.
            String[] param = servletParam.getInputParam(QUERY_REDIRECT_TO_SGI);
            String envValue = System.getenv(QUERY_REDIRECT_TO_SGI);
            // Envionnment variable has priority
            if (envValue != null && envValue.equals("true")) {
                return true;
            } else if (param != null && param.length == 1) {
                if (param[0].equals("true")) {
                    return true;
                } else {
                    return false;
                }
            }
            // Then last but not least, if the patternedNavigatePathParam mentions the redirection of the query to do
            // REVA
            else if (navigateParam.in.pnp.redirectQueryToSGI) {
                return true;
            }
        }
        // If none of these conditions exist, we will just return false, as we're already doing REVA or we're onprem
        return false;
    }

    /**
     * This function will be called from where the {@link NavigateSGIQueryHandler#isQuerytoSGI(CVServletParam, NavigateParam)}
     * is called, and will be used in order to get the URL of the SGI server
     * 
     * @return The SGI URL for the current tenant
     * @throws CVServletException In case anything happens with the http calls or the CVPropConfig used
     * @throws RegistryClientException In case anything happens to the Registry API
     */
    public static String getSGIUrl(CVServletParam pctx) throws RegistryClientException, CVServletException {
        // The URL is looked up per tenant in SGIClient.sgiURLCache.
        return SGIClient.sgiURLCache.get(pctx.getTenant());
    }

    /**
     * This function will handle all processes after a response has been received, which includes :
     * 		> Parsing the SGI response stream (using a parser on the CloseableHttpResponse object)
     * 		> Performing post processing and verification
     * 		> Creating the response 
     * @param servletParam
     * @param navigateParam
     * @param response
     * @param out
     * @throws CVServletException
     * @throws CloudviewException
     * @throws InvalidQueryException
     * @throws IOException
     * @throws SearchClientException
     * @throws ParsingException 
     */
    @SuppressWarnings("resource")
    public static void handleSGIResponse(CVServletParam servletParam, NavigateParam navigateParam, CloseableHttpResponse response, HttpOutputParam out)
            throws CVServletException, CloudviewException, InvalidQueryException, IOException, SearchClientException, ParsingException {   
        // We get our response in our input stream (we use the response object)
        InputStream responseStream = response.getEntity().getContent();
        // Every requested pattern gets an empty list first. The parser stores results only in
        // patterns found here by label, so a label from SGI that matches none of them cannot store
        // results.
        Map<NavigatePattern, Collection<NavigateResult>> patternResults = new HashMap<>();
        for (NavigatePattern pattern : navigateParam.in.patterns) {
            patternResults.put(pattern, new ArrayList<>());
        }
        servletParam.timer.start(Timer.Event.SGI_PARSE_RESULT);
        // We create the json parser using the response InputStream and we will work with it in the SGIParser.
        try (JsonParser sgiParser = Json.createParser(responseStream);) {
            NavigateSGIParser.parseResponse(sgiParser, patternResults);
        }        
        servletParam.timer.stop(Timer.Event.SGI_PARSE_RESULT);
        // We inject the parsed results from SGI into the output, we prepare it for the output process
        navigateParam.out.addResults(patternResults);

        // If using countsOnly, we want to make sure we have all search_result objects for the results from SGI, if not, we add a fetch to get them so that we are consistent with REVA experience.
        if(navigateParam.in.pnp.flags.contains(NavigatePatternedNavigatePath.Flag.countsOnly.name())) {
            try {
                // Found keys are removed from a copy, so the pnp input ids stay untouched.
                Set<String> inputIds = new HashSet<>(navigateParam.in.pnp.inputIds);
                // We remove all found search_results from the query
                for(String key : navigateParam.out.validResults.keySet()) {
                    inputIds.remove(key);
                }
                // If there are some items missing, we make sure that CV always returns an error in the same conditions, using NavigatePostProcessor#fetchIds
                if(!inputIds.isEmpty()) {
                    NavigatePostProcessor nPP = new NavigatePostProcessor(servletParam, navigateParam);
                    /*
                     * Fetch the searchEngine for the objects which are both in the input but not in
                     * the output
                     */
                    Map<String, Map<String, java.util.List<String>>> resultFetch = nPP.fetchIds(inputIds);
                    // We add the fetched ids to the valid results
                    for(String key : inputIds) {
                        if(resultFetch.keySet().contains(key)) {
                            // Same as REVA, if result exists, then we add it as a valid entry with no fields
                            navigateParam.out.validResults.put(key, Collections.emptyMap());
                        }
                    }
                }
    
                servletParam.timer.start(Timer.Event.WRITE_ANSWER);
                // We write the output now that we have all our data we need
                new JsonNavWriter(servletParam.id, out.getJsonGen(), null, navigateParam).writeOutput(true);
            } finally {
                servletParam.timer.stop(Timer.Event.WRITE_ANSWER);
                NavigateLoggers.QUERY.debug(
                        "[NAVIGATE][WRITE_RESPONSE] Time spent :"
                                + servletParam.timer.getElapsedTimeMillis(Timer.Event.WRITE_ANSWER));
            }
            // Returning here keeps post processing from running for countsOnly.
            return;
        }
        else {
            // We use the post processor on the output results
            NavigatePostProcessor nPP = new NavigatePostProcessor(servletParam, navigateParam);
            // Post processing must run before writing; the writer is given the same processor.
            nPP.postProcess();
            
            // We write the output now that we have all our data we need
            servletParam.timer.start(Timer.Event.WRITE_ANSWER);
            try {
                new JsonNavWriter(servletParam.id, out.getJsonGen(),
                                   nPP, navigateParam).writeOutput();
            } finally {                
                servletParam.timer.stop(Timer.Event.WRITE_ANSWER);
                NavigateLoggers.QUERY.debug(
                        "[NAVIGATE][WRITE_RESPONSE] Time spent :"
                                + servletParam.timer.getElapsedTimeMillis(Timer.Event.WRITE_ANSWER));
            } 
        }

    }    

}
