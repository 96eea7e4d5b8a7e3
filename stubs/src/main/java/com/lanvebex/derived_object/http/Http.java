// Stand-in for the maker's derived-object HTTP helpers: not the real product. Plain Apache
// httpclient 4.5 calls; the stand-in signs in to nothing.
package com.lanvebex.derived_object.http;

import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public final class Http {

    /** Status code and body text of a call; code -1 and an empty body when the call failed. */
    public static final class Answer {
        public final int code;
        public final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private Http() {
    }

    /** A pooled client trusting the JVM's default trust store. */
    public static CloseableHttpClient buildHttpClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        return HttpClients.custom()
                .setSSLContext(SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build())
                .useSystemProperties()
                .build();
    }

    /**
     * GETs the URL and returns its status and body. The third argument names the sign-in to use
     * when the service asks for one; the stand-in has no sign-in service and sends the call as is.
     */
    public static Answer callUrlAndAuthenticateIfNeeded(Logger logger, String url, String authentication) {
        try (CloseableHttpClient client = buildHttpClient();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new Answer(response.getStatusLine().getStatusCode(), body);
        } catch (Exception e) {
            logger.error("call to {} failed", url, e);
            return new Answer(-1, "");
        }
    }
}
