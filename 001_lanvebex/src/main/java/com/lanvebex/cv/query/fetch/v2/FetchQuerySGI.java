/*
 * Forwards a fetch_v2 query body unchanged to the semantic graph index service in the cloud and
 * returns its reply. The body is read as a UTF-8 string. runOnSGI then checks that forwarding was
 * requested, lazily builds one HTTP client shared by all instances, looks up the tenant's service
 * URL in the registry, gets session cookies and checks them with a health check, logging in again
 * when needed. Finally the body is posted with role, query id and user headers, and the response
 * is either copied to the output stream or stored as a string result.
 */
package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.utils.EasyOnBehalf;
import com.lanvebex.derived_object.http.Http;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.registry.client.PlatformDTO;
import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.ServiceDTO;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fetch query forwarded to the SGI service
 *
 */
public class FetchQuerySGI extends ELLQLQuery<String> {

    private static final Logger logger = LoggerFactory.getLogger("fetch-sgi");

    public FetchQuerySGI() {super(AvailableQueryEnum.fetch_v2);}

    /**
     * Builds the shared client once. It is synchronized so that concurrent first calls create only
     * one client, and a failure leaves the field null after logging, so each later call tries
     * again.
     */
    private static synchronized void initHttpClient() {
        if (null != fetchHttpClient) {
            return;
        }
        try {
            fetchHttpClient = Http.buildHttpClient();
        } catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException e) {
            logger.error("failed to build expand http client", e);
        }
    }

    /**
     * Volatile so that the null check in runOnSGI sees a client built by another thread.
     */
    private static volatile CloseableHttpClient fetchHttpClient = null;
    private static final String QUERY_REDIRECT_TO_SGI = "redirectQueryToSGI";
    /**
     * Forwarding needs a cloud deployment and exactly one redirectQueryToSGI request value, and
     * only the exact string false turns it off. For example, ["true"] or ["FALSE"] gives true,
     * while no value or two values give false.
     */
    private static boolean isQuerytoSGI(CVServletParam cvServletParam) {
        if ( !cvServletParam.isCloud( )) {
            return false;
        }

        String[] redirectQueryToSGI = cvServletParam.getInputParam(QUERY_REDIRECT_TO_SGI);
        if (redirectQueryToSGI != null && redirectQueryToSGI.length == 1) {
           if ("false".equals(redirectQueryToSGI[0]))
               return false;
           else // true or other
               return true;
        }
        return false;
    }


    @Override
    public String fromJSON(long timeout, InputStream httpRequestInputStream) throws IOException {
        // The body is not parsed here; it is forwarded as it is in the fetch request.
        return IOUtils.toString(httpRequestInputStream, StandardCharsets.UTF_8.name());
    }

    private void  runOnSGI(CVServletParam cvServletParam, String body, final HttpOutputParam output) throws CVServletException {
        logger.info("begin fetch query");
        // Any other query type, or a request without the redirect flag, is refused with an error
        // rather than run locally.
        boolean execute_query_on_cloud = queryType == AvailableQueryEnum.fetch_v2 && isQuerytoSGI(cvServletParam);
        if (!execute_query_on_cloud){
            throw new CVServletException("deactivated");
        }
        // Initialization must come before the null check; a client that failed to build is
        // reported here on every call.
        initHttpClient();
        if (fetchHttpClient == null) {
            throw new CVServletException("fetch http client could not be built, see previous error");
        }

        final HttpServletRequest httpServletRequest = cvServletParam.getHttpServletRequest();
        if (httpServletRequest == null) {
            throw new CVServletException("executeExpandOnSGI() : cvServletParam.request is null");
        }
        if (httpServletRequest.getSession() == null) {
            throw new CVServletException("executeExpandOnSGI() : request.session is null");
        }
        // The build timer covers the registry lookup, the login and the health check, and it is
        // stopped in finally even when one of them fails.
        cvServletParam.timer.start(Timer.Event.BUILD_QUERY);
        CookieStore cookieStore;
        String url;
        try {
            logger.info("start fetch query");
            String tenant = cvServletParam.getTenant();
            RegistryClient registryClient = RegistryClient.getInstance();
            // Uses the first platform and its first service for the tenant. An empty list throws,
            // and the outer catch turns that into a CVServletException.
            PlatformDTO platformDTO = (PlatformDTO) registryClient.getServicesByPlatformNoAuth(tenant, "semanticgraphindex").getPlatforms().get(0);
            String tenantDomain = ((ServiceDTO) platformDTO.getServices().get(0)).getUrl();
            url = tenantDomain + "/sgi-manager/api/11/fetch/fetchQuery";

            String healthCheckUrl = tenantDomain + "/sgi-manager/api/11/healthcheck";
            EasyOnBehalf easyOnBehalf = new EasyOnBehalf(Log.logger(EasyOnBehalf.class));
            // The first cookie lookup passes false; the retry below passes true when the cookies
            // are missing or the health check fails.
            cookieStore = easyOnBehalf.getCookieStore(tenant, healthCheckUrl, false);

            final HttpGet healthRequest = new HttpGet(healthCheckUrl);
            final HttpContext localContext2 = new BasicHttpContext();
            localContext2.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
            boolean health_ok = false;
            // Probes the service with the cookies just obtained. A 200 or 204 counts as healthy,
            // and any error is only logged, so the retry still runs.
            try (CloseableHttpResponse response1 = fetchHttpClient.execute(healthRequest , localContext2)) {
                if (response1.getStatusLine() != null && (response1.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response1.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT)) {
                    health_ok = true;
                }
                else {
                    logger.error("healthcheck failed");
                }
            } catch (Exception e) {
                logger.error("health check failed for fetch on sgi", e);
            }
            if (cookieStore == null || cookieStore.getCookies().isEmpty() || !health_ok) {
                logger.debug("No cookie found or health check failed ... try to login again for {}", healthCheckUrl);
                cookieStore = easyOnBehalf.getCookieStore(tenant, healthCheckUrl, true);
            }
        } catch (Exception e){
            throw new CVServletException(e);
        }
        finally {
            cvServletParam.timer.stop(Timer.Event.BUILD_QUERY);
        }

        if (url == null) {
            return;
        }
        try {
        // The forward timer is stopped in the finally below, also when the post fails.
        cvServletParam.timer.start(Timer.Event.EXPAND_SGI);

            final HttpPost request = new HttpPost(url);
            final HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);

            request.setHeader("Content-type", "application/json");
            // The role header is sent only when the services are MatrixServices and their context
            // has a role; the user header is sent only when a username is set.
            String xspacePostRole = null;
            final CVServletParam.Services services = cvServletParam.services();
            if (services instanceof MatrixServices) {
                MatrixServices matrixServices = (MatrixServices) services;
                xspacePostRole = matrixServices.getM1Context().getRole();
            }
            if (xspacePostRole != null) {
                request.setHeader("X-space-expand-query-role", xspacePostRole);
            }
            request.setHeader("X-space-expand-query-id", "" + cvServletParam.id);
            if (cvServletParam.getUsername() != null)
                request.setHeader("X-space-expand-query-user", "" + cvServletParam.getUsername());
            // The original body goes out unchanged as UTF-8 with a JSON content type.
            final HttpEntity httpEntity = new StringEntity(body, StandardCharsets.UTF_8);
            request.getRequestLine();
            request.setEntity(httpEntity);

            CloseableHttpResponse response = fetchHttpClient.execute(request, localContext);
            if (response == null) {
                throw new CVServletException("null fetch response");
            }

            try {
                // check response is ok
                if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new CVServletException("fetch failed with code : " + (response.getStatusLine() == null ? "unknown" : response.getStatusLine().getStatusCode()));
                }
                final HttpEntity responseEntity = response.getEntity();
                try (final InputStream inputStream = responseEntity.getContent()) {
                    final OutputStream outputStream = output.getOutputStream();
                    // Without an output stream the reply is decoded as UTF-8 into a string result;
                    // otherwise the raw bytes are copied in 4096-byte chunks.
                    if (null == outputStream) {
                        final StringBuilder sb = new StringBuilder();
                        try (final Reader in = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
                            int nbc = 0;
                            int c;
                            while ((c = in.read()) != -1) {
                                sb.append((char) c);
                            }
                        }
                        output.setResult(sb.toString());
                    } else {
                        IOUtils.copy(inputStream, outputStream, 4096);
                    }
                }
            }
            finally {
                // Closes the response whether or not the status check or the copying throws.
                if (response != null)
                    response.close();
            }

        } catch (Exception e) {
            throw new CVServletException(e);
        } finally {
            cvServletParam.timer.stop(Timer.Event.EXPAND_SGI);
        }

    }
    @Override
    public void run(final CVServletParam cvServletParam, final String queryParameter, final HttpOutputParam output) throws CVServletException, IOException {
        // The whole query runs on the remote service; run only forwards the raw body.
        runOnSGI(cvServletParam, queryParameter, output);
    }
}
