/*
 * Checks whether a tenant is enabled on the semantic graph index service and caches the answer per
 * tenant. tenantEnabledCache resolves the service URL through its parent cache's computeVal and
 * builds a {"tenant": ...} JSON body. It passes both to checkIfTenantEnabled, which gets on-behalf
 * cookies against the health-check endpoint and POSTs to the status path with the shared
 * httpClient. The HTTP client is built once in the static initializer; if that fails it stays null
 * and every check returns null. IsAliveQuery treats a null result as disabled.
 */
package com.lanvebex.cv.query.isalive;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.utils.EasyOnBehalf;
import com.lanvebex.derived_object.http.Http;
import com.lanvebex.misc.CVServletUtilsForVIsu;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.slf4j.Logger;

public class SGIClient {
	private static final Logger logger = Log.logger(IsAliveQuery.class);
	public static final String SGI_URL_SERVICE_NAME = "semanticgraphindex";
	private static final String STATUS_PATH = "/sgi-manager/expandConfiguration/getTenantActivationStatus";
	public static final String specificServiceURL = "/sgi-manager/api/11/navigation/navigationQuery";
	public static final String healthCheckServiceURL = "/sgi-manager/api/healthcheck";
	
	/**
	 * 10 * 60 * 1000 = 600,000 ms, that is ten minutes, used by both caches.
	 */
	public static final long CACHE_EXPIRATION_MS = 10*60*1000;
	
	public static CVServletUtilsForVIsu.MyAppsCache sgiURLCache =new CVServletUtilsForVIsu.MyAppsCache(
			CACHE_EXPIRATION_MS, SGI_URL_SERVICE_NAME);
	
	public static CloseableHttpClient httpClient = null;
	static {
		try {
			httpClient = Http.buildHttpClient();
		} catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException e) {
			logger.warn("Failed to get http client to call SGI !", e);
		}
	}
	
	/**
	 * The value stored for a tenant is the raw response body of a successful check, or null when
	 * the URL, cookies or call fail or the tenant is not enabled.
	 */
	public static CVServletUtilsForVIsu.MyAppsCache tenantEnabledCache = new CVServletUtilsForVIsu.MyAppsCache(
			CACHE_EXPIRATION_MS, SGI_URL_SERVICE_NAME){
		@Override
		protected final String computeVal(String tenant) {
			String url = super.computeVal(tenant);
			if(url == null) return null;
			StringBuilder sb = new StringBuilder();
    		sb.append("{")
    			.append("\"tenant\":").append("\"").append(tenant).append("\"")
    		.append("}");
    		StringEntity body = new StringEntity(sb.toString(), ContentType.APPLICATION_JSON);
			return checkIfTenantEnabled(url, tenant, body);
		}
	};

	
	public static String checkIfTenantEnabled(String serviceURL, String tenant, StringEntity body){
		return checkIfTenantEnabled(serviceURL, tenant, body, false);
	}
	
	/**
	 * isRetryingNow is forwarded to the cookie fetch and allows exactly one retry: a non-200 on
	 * the first attempt calls again with true, and a second non-200 returns null.
	 */
	public static String checkIfTenantEnabled(String serviceURL, String tenant, StringEntity body, boolean isRetryingNow){
		
		if (httpClient == null) {
			logger.error("No http client available to call SGI for tenant {}", tenant);
			return null;
		}
		String healthCheckURL = serviceURL + healthCheckServiceURL;
		try {
			// Cookies are fetched against the health-check URL and attached to the POST through
			// the request context; if they cannot be obtained the check ends with null, logged
			// only at debug.
			CookieStore cookiestore = (new EasyOnBehalf(Log.logger(EasyOnBehalf.class))).getCookieStore(tenant, healthCheckURL, isRetryingNow);
			String url = serviceURL + STATUS_PATH;
			HttpPost request = new HttpPost(url);
			
			BasicHttpContext context = new BasicHttpContext();
			context.setAttribute(HttpClientContext.COOKIE_STORE, cookiestore);
			
			request.setHeader("Content-type", "application/json");
			request.setEntity(body);
			
			// try-with-resources closes the response on every path; an IOException returns null
			// without a retry.
			try(CloseableHttpResponse response = httpClient.execute(request, context)) {
				if (response.getStatusLine().getStatusCode() == 200) {
					logger.info("Successfully called API {} for tenant {}", url, tenant);
					String str = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
					// Enablement is detected by substring, so any 200 body containing the quoted
					// token "true" counts: {"enabled":"true"} returns the body, while
					// {"enabled":"false"} returns null.
					if(str.contains("\"true\"")){
						return str;
					}
					else
						return null;
				}
				else{
					logger.error("Failure : received code {}, resp {}", response.getStatusLine().getStatusCode(),
						IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8));
					
					if(!isRetryingNow){
						return checkIfTenantEnabled(serviceURL, tenant, body, true);
					}
					else{
						return null;
					}
				}
			} catch (IOException e1) {
				logger.error("IOException when calling SGI : ", e1);
				return null;
			}
			
		} catch (EasyOnBehalf.OnBehalfException e) {
			logger.debug("Couldn't get on behalf cookies : ", e);
			return null;
		}
	}
}
