/*
 * Runs a progressive expand request in one of two ways. By default it builds a search query from
 * tenant, user, licence, facet and security parameters and streams the search client's answer. For
 * cloud requests flagged with redirectQueryToSGI, it instead posts the raw request body to the
 * service registered as semanticgraphindex. That path uses a shared, lazily built HTTP client and
 * first health-checks the service with an on-behalf cookie store. On both paths the answer goes
 * either to the HttpOutputParam output stream or, when there is none, into its string result, and
 * Timer events bracket the building and processing phases.
 */
package com.lanvebex.cv.query.expand.progressive_expand.v2;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.config.SecurityConfig;
import com.lanvebex.cv.cvsearchclient.SearchQueryExt;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.utils.EasyOnBehalf;
import com.lanvebex.derived_object.http.Http;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.registry.client.PlatformDTO;
import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.ServiceDTO;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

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
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.slf4j.Logger;

/**
 * The String type argument means the request body is kept as raw text and passed on unchanged to
 * either backend.
 */
public class ProgressiveExpandQueryV2  extends ELLQLQuery<String> {

	private static final Logger logger = Log.logger(ProgressiveExpandQueryV2.class);

	public static final String ENABLE_MONO_SIXW_EXPANDV2 = "enable_mono_sixw";

	public static final String DISABLE_IMPLICIT_STATIC_MAPPING_FILTER = "disable_implicit_static_mapping_filter";

	public static final String QUERY_REDIRECT_TO_SGI = "redirectQueryToSGI";

	/**
	 * Each flag is true when its environment variable exists at all, whatever its value, and is
	 * read once at class load.
	 */
	private static final boolean ENV_IS_SUPPLEMENTAL_SGI_REDIRECT = System.getenv("ENV_IS_SUPPLEMENTAL_SGI_REDIRECT") != null;
	private static final boolean ENV_IS_SHATTERED_SGI_REDIRECT = System.getenv("ENV_IS_SHATTERED_SGI_REDIRECT") != null;
	/**
	 * These are the only two index-unit values executeExpandOnSGI will append; anything else from
	 * the request is discarded.
	 */
	private static final String QUERY_EXPANDIU_PARAM_SGI = "expandIndexUnit";
	private static final String EXPAND_IU_SUPPLEMENTAL = "3DSpaceTransformedOP";
	private static final String EXPAND_IU_SHATTERED = "3DSpaceTransformedForIFC";
	
	/**
	 * Shared by all requests; volatile together with LOCK makes the double-checked lazy build in
	 * initHttpClient publish the client to every thread.
	 */
	private static volatile CloseableHttpClient expandHttpClient = null ;
	private static final Object LOCK = new Object();

	/**
	 * A failed build only logs and leaves the client null, so each later redirected request
	 * retries the build and run must check for null afterwards.
	 */
	private static void initHttpClient() {
		if(expandHttpClient != null) return;
		synchronized (LOCK) {
			if(expandHttpClient != null) return;
			try {
				expandHttpClient = Http.buildHttpClient();
			} catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException e) {
				logger.error("failed to build expand http client", e);
			}
		}
	}

	public ProgressiveExpandQueryV2() {
		super(AvailableQueryEnum.progressiveexpand_v2);
	}
	
	@Override
	public String fromJSON(long length, InputStream stream) throws IOException {
		// The declared length is ignored; the whole stream is read as UTF-8 text.
		return IOUtils.toString(stream, StandardCharsets.UTF_8.name());
	}

	/**
	 * Example: a facet with maxWidth 10 and maxDepth 3 yields facet.<escaped
	 * name>.max_per_level=10 and facet.<escaped name>.max_depth=3; allow_unknown_facet lets the
	 * backend accept facet names it does not declare.
	 */
	private void setAllOverloadedFacetParams(SearchQuery q, CVServletParam param) {
		if (isMono6W(param)) {
			return; // no overloaded facet in mono
		}
		q.setParameter("allow_unknown_facet", "true");
		for (IFacetsConfigurationLoader.FacetConfigParam facet : param.services().getAllKnownFacetConfigs().values()) {
			String key = CloudViewName.escapeFieldName(facet.facetName);
			q.setParameter("facet." + key + ".max_per_level", "" + facet.maxWidth);
			q.setParameter("facet." + key + ".max_depth", "" + facet.maxDepth);
		}
	}
	
	/**
	 * A single-valued request parameter overrides the config, and any value except exactly "false"
	 * enables it, so "0" or "no" still give true; a missing or repeated parameter falls back to
	 * CVServletConfig.
	 */
	private boolean isMono6W(CVServletParam param) {
		String[] monoEnabled = param.getInputParam(ENABLE_MONO_SIXW_EXPANDV2);
		if (monoEnabled != null && monoEnabled.length == 1) {
			return !"false".equals(monoEnabled[0]);
		}
		return CVServletConfig.isMonoDs6wEnabled();
	}

	/**
	 * Only cloud requests can be redirected, and only with exactly one parameter value that is not
	 * "false"; every other case stays on the search client path.
	 */
	private boolean isQuerytoSGI(CVServletParam param) {
		if (param.isCloud()) {
			String[] queryRedirectToSGIFlag = param.getInputParam(QUERY_REDIRECT_TO_SGI);
			if (queryRedirectToSGIFlag != null && queryRedirectToSGIFlag.length == 1) {
				return !"false".equals(queryRedirectToSGIFlag[0]);
			}
		}
		return false;
	}
	
	/**
	 * Returns the requested index unit only when it matches one of the two known constants, so an
	 * unknown or repeated value yields null and the environment defaults apply instead.
	 */
	private String extractExpandIUParamSGI(CVServletParam param) {
		if (param.isCloud()) {
			String[] queryParamExpandIU = param.getInputParam(QUERY_EXPANDIU_PARAM_SGI);
			if (queryParamExpandIU != null && queryParamExpandIU.length == 1) {
				return (EXPAND_IU_SHATTERED.equals(queryParamExpandIU[0]) || EXPAND_IU_SUPPLEMENTAL.equals(queryParamExpandIU[0])) ? queryParamExpandIU[0] : null;
			}
		}
		return null;
	}
	
	/**
	 * Same single-value rule as isMono6W, but with no config fallback: absent or repeated means
	 * false.
	 */
	private boolean isDisableImplicitStaticMappingFilter(CVServletParam param) {
		String[] disableImplicitStaticMappingFilter = param.getInputParam(DISABLE_IMPLICIT_STATIC_MAPPING_FILTER);
		if (disableImplicitStaticMappingFilter != null && disableImplicitStaticMappingFilter.length == 1) {
			return !"false".equals(disableImplicitStaticMappingFilter[0]);
		}
		return false; // implicitStaticMapping filter is on by default
	}

	@Override
	public void run(CVServletParam param, String expand_req, HttpOutputParam result) throws CVServletException, SearchClientException, IOException, CloudviewException {
		boolean isRedirectedToSGI = isQuerytoSGI(param);
		
		if (isRedirectedToSGI) {
			// Init http Client
			initHttpClient();
			// Needed because initHttpClient reports failure only through the log and a still-null
			// field.
			if (expandHttpClient == null) {
				throw new CVServletException("expand http client could not be built, see previous error");
			}
			
			// visu url only when the user has a visu license
			boolean isUserVisuAllowed = param.checkVisuLicense();
			String visu_url = null ;
			if(isUserVisuAllowed) visu_url = param.getVisuBaseUrl();
			boolean isCloud = param.isCloud() && isUserVisuAllowed;
			String expandIUParamSGI = isRedirectedToSGI ? extractExpandIUParamSGI(param) : null;
			logger.debug("Value of isRedirectedToSGI : {}", isRedirectedToSGI);
			executeExpandOnSGI(param, expand_req, result, expandIUParamSGI);
		} else {
		// The client is closed by try-with-resources only after the response has been fully
		// copied, so streaming must stay inside this block.
		try (SearchClient client = param.getSearchClient(true)) {
			// visu url only when the user has a visu license
			boolean isUserVisuAllowed = param.checkVisuLicense();
			String visu_url = null ;
			if(isUserVisuAllowed) visu_url = param.getVisuBaseUrl();
			boolean isCloud = param.isCloud() && isUserVisuAllowed;
			SearchQuery q = new SearchQueryExt(queryType.name() + "_" + param.getLabelID(), param.getTypeQuery());
			try {
				param.timer.start(Timer.Event.BUILD_QUERY);
				q.setParameter("progressive_api", "1");
				q.setParameter("expand_req", expand_req);
				q.setParameter("tenant", param.getTenant());
				q.setParameter("user", param.getUsername());
				try {
					q.setParameter("mcs_url", param.getMCSUrl());
				} catch (RuntimeException e) {
					q.setParameter("mcs_url", ""); // no mcs available, fall back to an empty url
				}
				q.setParameter("is_user_vis_granted", Boolean.toString(isUserVisuAllowed));
				q.setParameter("cloud", Boolean.toString(isCloud));
				// DOS parameters are sent only for cloud users with a visu licence; retrieval
				// returns null on any failure, and the query then goes out without them.
				if (isCloud) {
					final RetrieveDOSInfosFromSpace.DOSInfos dosInfos = RetrieveDOSInfosFromSpace.retrieveDOSInfosFromSpace(param.getTenant(), logger);
					if(dosInfos!=null) {
						q.setParameter("dos_url", dosInfos.dosUrl);
						q.setParameter("dos_key_id", dosInfos.keyId);
						q.setParameter("dos_key_value", dosInfos.keyValue);
						q.setParameter("clusterid", dosInfos.clusterid);
					}
				}
				// Both flags are always sent as explicit "true"/"false", so the backend gets the
				// resolved value rather than the raw request parameter.
				q.setParameter(ENABLE_MONO_SIXW_EXPANDV2, Boolean.toString(isMono6W(param)));
				q.setParameter(DISABLE_IMPLICIT_STATIC_MAPPING_FILTER, Boolean.toString(isDisableImplicitStaticMappingFilter(param)));
				setAllOverloadedFacetParams(q, param);
				if(visu_url!=null) q.setParameter("visu_url", visu_url);

				String searchableExportQuery= null;
				String indexedSecurityQuery = null;
				if (!param.services().getDefaultFileMetas(SelectFileEnum.ICON, SelectFileEnum.THUMBNAIL_2D).isEmpty()) {
					q.setParameter("cvservlet_file_metas", StringUtils.join(",", param.services().getDefaultFileMetas(SelectFileEnum.ICON, SelectFileEnum.THUMBNAIL_2D)));
				}
				// Only MatrixServices supply the export control and indexed security queries;
				// otherwise both stay null and the security parameters below are skipped.
				if (param.services() instanceof MatrixServices) {
					MatrixServices matrixServices = (MatrixServices) param.services();
					q.setParameter("cvservlet_files_url", matrixServices.getHostURL() + "/cvservlet/files");
					searchableExportQuery = matrixServices.getExportControlQuery();
					indexedSecurityQuery = matrixServices.newIndexedSecurityQuery(SecurityConfig.ignoreLocalFilter());
				}
					
				// Starts as "#true" and becomes "#true #query(ip_export)" when an export query
				// exists, so the #and below always has at least one operand.
				StringBuilder mxovSubFilter = new StringBuilder(50).append("#true");
				
				// Building the final expand request, taking into account both securityQuery and exportControl
				String secuExpr = "(" + indexedSecurityQuery + ")" +
						" AND " +
						"(" +
						"(NOT(mxov:1) AND (mxpass:no)){needSecu=1}" +
						" OR " +
						"(NOT(mxov:1) AND (mxpass:maybeNo)){needSecu=" + (SecurityConfig.enableExportControl() ? "4" : "1") + "}" +
						" OR " +
						"(NOT(mxov:1) AND (mxpass:yes)){needSecu=2}" +
						" OR " +
						"(NOT(mxov:1) AND (mxpass:maybeYes)){needSecu=3}" +
						" OR " +
						"(mxov:1){needSecu=2}" + // the sub-filter will be applied with a join on this
						")" ;
				
				// in case exportControlQuery is not null,
				// we need to include export control into the sub-filter to be applied in case of needSecu=2
				if(!StringUtils.isNullOrBlank(searchableExportQuery)) {
					mxovSubFilter.append(" #query(ip_export)") ;
				}
				
				// keep needSecu==2 hits, joining the mxov sub-filter with the security query
				String expand_internal_req = new StringBuilder(1024)
						.append("#filter(\"@needSecu==2\",")
						.append("#innerjoin{needSecu.policy=MIN,needSecu.join=JOIN_RIGHT}(")
						.append("mxov")
						.append(",#and("+ mxovSubFilter.toString().trim() + "),#query(secu)))")
						.toString();
				
				// The sub-query names secu and ip_export must match the #query(secu) and
				// #query(ip_export) references built above; all of them are sent together, and
				// only when a security query exists.
				if (!StringUtils.isNullOrBlank(indexedSecurityQuery)) {
					q.addParameter("hit_meta.needSecu.expr", "@needSecu");
					q.setParameter("expand_internal_req.secu", secuExpr);
					q.setParameter("expand_internal_req", expand_internal_req);
					if(!StringUtils.isNullOrBlank(searchableExportQuery)) q.setParameter("expand_internal_req.ip_export", searchableExportQuery);
				}
				logger.debug("[PROG_EXPAND_SEARCH_QUERY] {}", q.toString());
			} catch (Exception e) {
				throw new CVServletException(e);
			} finally {
				param.timer.stop(Timer.Event.BUILD_QUERY);
			}

			try {
				param.timer.start(Timer.Event.PROCESS_QUERY);
				// The response stream is copied raw in 4096-byte chunks when an output stream
				// exists; otherwise it is decoded as UTF-8 one character at a time and stored as
				// the result string.
				try (InputStream response = client.getResultsAsStream(q)) {
					final OutputStream outputStream = result.getOutputStream();
					if (outputStream != null) {
						IOUtils.copy(response, outputStream, 4096);
					} else {
						StringBuilder builder = new StringBuilder();
						try (Reader reader = new BufferedReader(new InputStreamReader(response, Charset.forName(StandardCharsets.UTF_8.name())))) { 
							int c=0;
							while ((c = reader.read()) != -1) builder.append((char) c);
						}
						result.setResult(builder.toString());
					}
				}
			} finally {
				param.timer.stop(Timer.Event.PROCESS_QUERY);
			}
		}
	  }
	}
	
	/**
	 * Throws CVServletException when param, its request or the request's session is null, before
	 * any network call is made.
	 */
	private static void executeExpandOnSGI(CVServletParam param, String expand_req, HttpOutputParam result, String expandIUParamSGI) throws CVServletException {
		if (param == null) {
			throw new CVServletException("executeExpandOnSGI() : cvServletParam is null");
		}
		HttpServletRequest request = param.getHttpServletRequest();
		if (request == null) {
			throw new CVServletException("executeExpandOnSGI() : cvServletParam.request is null");
		}
		HttpSession session = request.getSession();
		if (session == null) {
			throw new CVServletException("executeExpandOnSGI() : request.session is null");
		}
		String sgiServiceURL = null;
		String sgiURL = null;
		RegistryClient rc = RegistryClient.getInstance();
		param.timer.start(Timer.Event.BUILD_QUERY);
		CookieStore cookieStore = null;
		try {
			// Get SGI info
			String urlHealthCheck = null;
			String searchSgiServiceUri = "semanticgraphindex";
			// Takes the first service of the first platform the registry returns for the tenant;
			// an empty list throws here and is wrapped at the outer catch.
			sgiServiceURL = ((ServiceDTO) ((PlatformDTO) rc.getServicesByPlatformNoAuth(param.getTenant(), searchSgiServiceUri).getPlatforms().get(0)).getServices().get(0)).getUrl();
			String putServicePath = "/sgi-manager/api/11/expand/expandQuery";
			String healthCheckPath = "/sgi-manager/api/11/healthcheck";
			sgiURL = sgiServiceURL + putServicePath;
			urlHealthCheck = sgiServiceURL + healthCheckPath;
			
			// Precedence for the index unit: the request value, then the supplemental environment
			// flag, then the shattered one; for example, only the supplemental flag gives <service
			// url>/sgi-manager/api/11/expand/expandQuery?expandIndexUnit=3DSpaceTransformedOP.
			if (expandIUParamSGI != null) {
				sgiURL += "?" + QUERY_EXPANDIU_PARAM_SGI + "=" + expandIUParamSGI;
			} else if (ENV_IS_SUPPLEMENTAL_SGI_REDIRECT) {
				sgiURL += "?" + QUERY_EXPANDIU_PARAM_SGI + "=" + EXPAND_IU_SUPPLEMENTAL;
			} else if (ENV_IS_SHATTERED_SGI_REDIRECT) {
				sgiURL += "?" + QUERY_EXPANDIU_PARAM_SGI + "=" + EXPAND_IU_SHATTERED;
			}			
			EasyOnBehalf easyOnBehalf = new EasyOnBehalf(Log.logger(EasyOnBehalf.class));
			// The first lookup passes false; the second call at the end, with true, is the retry
			// the log calls logging in again.
			cookieStore = easyOnBehalf.getCookieStore(param.getTenant(), urlHealthCheck, false);
			// Make sure that all is ok before executing query
			boolean healthCheckOK = false;
			HttpGet httpGet = new HttpGet(urlHealthCheck);
			logger.debug("[PROG_EXPAND_SGI_QUERY] {} {}", expand_req, (expandIUParamSGI != null) ? QUERY_EXPANDIU_PARAM_SGI + "=" + expandIUParamSGI : "(regular expand)");
			BasicHttpContext context = new BasicHttpContext();
			context.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
			// Only 200 and 204 count as healthy; exceptions are logged and swallowed so the flow
			// reaches the cookie retry instead of failing.
			try (CloseableHttpResponse response = expandHttpClient.execute(httpGet, context)) {
				if (response.getStatusLine() != null && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT)) {
					healthCheckOK = true;
				} else {
					logger.error("healthcheck failed");
				}
			} catch (Exception e) {
				logger.error("health check failed {} {}", expand_req, (expandIUParamSGI != null) ? QUERY_EXPANDIU_PARAM_SGI + "=" + expandIUParamSGI : "(regular expand)", e);
			}
			// A retry happens when there are no cookies or the health check failed; the new store
			// is not checked again before the POST uses it.
			if(cookieStore == null || cookieStore.getCookies().isEmpty() || !healthCheckOK) {
				logger.debug("No cookie found or health check failed ... try to login again for {}", urlHealthCheck);
				cookieStore = easyOnBehalf.getCookieStore(param.getTenant(), urlHealthCheck, true);
			}
		} catch (Exception e) {
			throw new CVServletException(e);
		} finally {
			param.timer.stop(Timer.Event.BUILD_QUERY);
		}
		if (sgiURL != null) {
			try {
				param.timer.start(Timer.Event.EXPAND_SGI);
				HttpPost httpPost = new HttpPost(sgiURL);
				BasicHttpContext context = new BasicHttpContext();
				context.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
				httpPost.setHeader("Content-type", "application/json");
				// The role header is sent only for MatrixServices with a non-null role, and the
				// user header only when a username exists; the query id header is always set.
				CVServletParam.Services ps = param.services();
				String role = null;
				if (ps instanceof MatrixServices) {
					role = ((MatrixServices) ps).getM1Context().getRole();
				}
				if (role != null) {
					httpPost.setHeader("X-space-expand-query-role", role);
				}
				httpPost.setHeader("X-space-expand-query-id", param.id + "");
				if (param.getUsername() != null) {
					httpPost.setHeader("X-space-expand-query-user", param.getUsername() + "");
				}
				StringEntity stringEntity = new StringEntity(expand_req, StandardCharsets.UTF_8);
				httpPost.getRequestLine();
				// Add payload
				httpPost.setEntity(stringEntity);
				// This response is not in try-with-resources, so the finally block below is what
				// closes it on both the success and failure paths.
				CloseableHttpResponse response = expandHttpClient.execute(httpPost, context);
				if (response != null) {
					try {
						if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							try (InputStream is = response.getEntity().getContent()) {
								final OutputStream outputStream = result.getOutputStream();
								if (outputStream != null) {
									IOUtils.copy(is, outputStream, 4096);
								} else {
									StringBuilder builder = new StringBuilder();
									try (Reader reader = new BufferedReader(new InputStreamReader(is, Charset.forName(StandardCharsets.UTF_8.name())))) {
										int c = 0;
										while ((c = reader.read()) != -1) builder.append((char) c);
									}
									result.setResult(builder.toString());
								}
							}
						} else {
							// A non-200 status throws here, with "unknown" when there is no status
							// line; the outer catch wraps it again, and the EXPAND_SGI timer still
							// stops.
							throw new CVServletException("expand failed with code : " + ((response.getStatusLine() != null)?response.getStatusLine().getStatusCode():"unknown")) ;
						}
					} finally {
						if (response != null) {
							response.close();
						}
					}
				} else {
					throw new CVServletException("null expand response") ;
				}
			} catch (Exception e) {
				throw new CVServletException(e);
			} finally {
				param.timer.stop(Timer.Event.EXPAND_SGI);
			}
		}
	}
}
