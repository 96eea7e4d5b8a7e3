/*
 * Sends HTTP requests from a user's servlet session to backend services. It resolves each
 * service's base URL per tenant and keeps a cookie store and login state per service URL, so calls
 * reuse the service session and fetch a proxy ticket only when needed. One invoker is stored per
 * HTTP session, and one pooled HttpClient and one RegistryClient per servlet context; each is
 * created lazily under a lock on its holder. A call goes through get, withTenant, http and
 * resolveUrl, then a loop that retries once with a ticket when the service redirects to its login
 * page. When the invoker leaves the session, it sends a logout request to every service still
 * marked IN.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.HostUrl;
import com.lanvebex.cv.HttpInvoker;
import com.lanvebex.cv.Registry;
import com.lanvebex.cv.misc.CASHelper;
import com.lanvebex.cv.misc.Log;
import com.lanvebex.federated_search.exceptions.CASException;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.RegistryClientException;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;

/**
 * Implements HttpSessionBindingListener so the container calls valueBound and valueUnbound when
 * the invoker is set on or removed from a session. It is Serializable so it can live in a
 * persisted session, with the session reference kept transient.
 */
public class CVServletWebHttpInvoker implements HttpInvoker, HttpSessionBindingListener, Serializable {

	// ----------------------------------------------------------------------
	// static

	private static final long serialVersionUID = 1L;
	private static String className = CVServletWebHttpInvoker.class.getSimpleName();
	private static Logger logger = Log.getLogger(CVServletWebHttpInvoker.class);

	/**
	 * Returns the invoker stored in the session under this class's canonical name. It creates one
	 * under a lock on the session object, with a second lookup inside the lock, so two concurrent
	 * requests cannot each store their own.
	 */
	static HttpInvoker get(HttpSession session) {
		CVServletWebHttpInvoker invoker = (CVServletWebHttpInvoker) session
				.getAttribute(CVServletWebHttpInvoker.class.getCanonicalName());
		if (invoker == null) {
			synchronized (session) {
				invoker = (CVServletWebHttpInvoker) session
						.getAttribute(CVServletWebHttpInvoker.class.getCanonicalName());
				if (invoker == null) {
					session.setAttribute(CVServletWebHttpInvoker.class.getCanonicalName(),
							invoker = new CVServletWebHttpInvoker());
				}
			}
		}
		// Refreshed on every lookup because the field is transient: after the session is
		// deserialized it is null, and resolveUrl and http need it.
		invoker.httpSession = session;
		return invoker;
	}

	/**
	 * Binds the session's invoker to the request tenant. That tenant comes from the request
	 * attribute, the forwarded tenant header or, in cloud, the forwarded host. The null default
	 * means that when none is found, http resolves without a tenant.
	 */
	static HttpInvoker get(HttpServletRequest request) {
		return ((CVServletWebHttpInvoker) get(request.getSession()))
				.withTenant(CVServletWebRequest.getRequestTenant(request, null));
	}

	/**
	 * Returns the context-wide pooled HttpClient, built once using a second lookup under a lock on
	 * the ServletContext. Timeouts come from init parameters under httpClient, falling back to the
	 * class constants. The pool falls back to 100 connections in total and 50 per route. Failed
	 * requests are retried up to 3 times, but not once the request was fully sent.
	 */
	static CloseableHttpClient httpClient(ServletContext context) {
		CloseableHttpClient httpClient = (CloseableHttpClient) context
				.getAttribute(CVServletWebHttpInvoker.class.getCanonicalName() + "/httpClient");
		if (httpClient != null) {
			return httpClient;
		}
		synchronized (context) {
			httpClient = (CloseableHttpClient) context
					.getAttribute(CVServletWebHttpInvoker.class.getCanonicalName() + "/httpClient");
			if (httpClient != null) {
				return httpClient;
			}
			final Registry webApp = CVServletWebApplication.get(context);
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(webApp.getInitParameter(CONNECTION_TIMEOUT_MILLISEC, "httpClient",
							"connectTimeout"))
					.setConnectionRequestTimeout(webApp.getInitParameter(CONNECTION_REQUEST_MANAGER_TIMEOUT_MILLISEC,
							"httpClient", "connectionRequestManagerTimeoutMillisec"))
					.setSocketTimeout(
							webApp.getInitParameter(SOCKET_TIMEOUT_MILLISEC, "httpClient", "socketTimeoutMillisec"))
					.setCookieSpec(CookieSpecs.STANDARD).build();

			// The anonymous subclass sets the pool limits in its instance initializer, before the
			// builder takes the manager.
			httpClient = HttpClientBuilder.create().setConnectionManager(new PoolingHttpClientConnectionManager() {
				{
					setMaxTotal(webApp.getInitParameter(100, "httpClient", "pool", "maxTotal"));
					setDefaultMaxPerRoute(webApp.getInitParameter(50, "httpClient", "pool", "maxPerRoute"));
				}
			}).setDefaultRequestConfig(requestConfig).setRedirectStrategy(new DefaultRedirectStrategy() {
				@Override
				public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
					// a redirect to the login page is answered by the caller with a proxy ticket
					return super.isRedirected(request, response, context)
							&& StringUtils.safeString(response.getFirstHeader("Location")).indexOf("login?service=") < 0;
				}
			})
					.setRetryHandler(new DefaultHttpRequestRetryHandler(3, false)).build();
			// Stored while still holding the lock, so later callers take the unlocked fast path at
			// the top.
			context.setAttribute(CVServletWebHttpInvoker.class.getCanonicalName() + "/httpClient", httpClient);
		}
		return httpClient;
	}

	/**
	 * True unless the environment variable is set to exactly "false". It chooses which environment
	 * variable registryClient reads a URL from.
	 */
	private static final boolean DO_USE_REGISTRY_URL = (System.getenv("M_TST_USE_REGISTRY_URL_CVS") == null
			|| !"false".equals(System.getenv("M_TST_USE_REGISTRY_URL_CVS")));

	/**
	 * Returns the context-wide RegistryClient, stored on first use. A client that already has a
	 * URL is kept as is. Otherwise it gets the URL from the environment variable chosen by
	 * DO_USE_REGISTRY_URL; if that variable is blank, only an error is logged and the client stays
	 * without a URL.
	 */
	static RegistryClient registryClient(ServletContext context) {
		RegistryClient registryClient = (RegistryClient) context
				.getAttribute(RegistryClient.class.getCanonicalName());
		if (registryClient != null) {
			return registryClient;
		}
		synchronized (context) {
			registryClient = (RegistryClient) context
					.getAttribute(RegistryClient.class.getCanonicalName());
			if (registryClient != null) {
				return registryClient;
			}

			registryClient = RegistryClient.getInstance();
			// Stored before its URL is checked, so a client left without a URL is still cached and
			// the environment is not read again for this context.
			context.setAttribute(RegistryClient.class.getCanonicalName(), registryClient);
			if (!StringUtils.isNullOrBlank(registryClient.getUrl())) {
				return registryClient;
			}
			// Use myapps url instead of registry
			if (!DO_USE_REGISTRY_URL) {
				final String MYAPPS_URL = System.getenv("MYAPPS_URL");
				if (StringUtils.isNullOrBlank(MYAPPS_URL)) {
					Log.startup.error("[{}] MyApps url not found", className);
				} else {
					Log.startup.info("[{}] Registry client initialized with myapps url {}", className, MYAPPS_URL);
					registryClient.setUrl(MYAPPS_URL);
				}
			} else {
				final String REGISTRY_URL = System.getenv("REGISTRY_URL");
				if (StringUtils.isNullOrBlank(REGISTRY_URL)) {
					Log.startup.error("[{}] Registry url not found", className);
				} else {
					Log.startup.info("[{}] Registry client initialized with registry url {}", className, REGISTRY_URL);
					registryClient.setUrl(REGISTRY_URL);
				}
			}

		}
		return registryClient;
	}

	/**
	 * Gives the fallback registry service name for a service; services not listed fall back to
	 * their own name.
	 */
	private static final Map<String, String> DEFAULT_SERVICE_MAPPING = new HashMap<String, String>() {
		{
			put("6WVocabEndPoint", "3DSpace");
		}
	};

	private static Pattern URL_EXTRACTOR = Pattern.compile("^([a-z]+)://(.*?)/*$");

	// the tenant is glued on a host name: it has to be a single host name label.
	private static final Pattern TENANT_LABEL = Pattern.compile("^[A-Za-z0-9-]+$");

	/**
	 * Tries sources in order: the registry for the tenant's platform (only with a tenant), the
	 * resolve/<service>/url init parameter, the HostUrl settings, then the application's own host
	 * URL. The first non-blank result is split into scheme and host and may get the tenant as a
	 * host prefix. Returns null when nothing resolves or the tenant is not a single label.
	 */
	private String resolveUrl(final String tenant, final String service) throws RegistryClientException {
		final ServletContext context = this.httpSession.getServletContext();
		String url = null;

		// Rejects tenants with anything but letters, digits and hyphens, such as "r1.x" or "r1/x",
		// because the tenant becomes part of the host name. Null or blank tenants pass this check.
		if (!StringUtils.isNullOrBlank(tenant) && !TENANT_LABEL.matcher(tenant).matches()) {
			logger.error("[{}] Uri not resolved: invalid tenant", service);
			return null;
		}

		//
		// allow to override service in some case.
		final String registryService = CVServletWebApplication.get(context).getInitParameter(
				DEFAULT_SERVICE_MAPPING.getOrDefault(service, service), "resolve", service, "registry");
		String myService = registryService;
		// The registry is queried with the uppercased tenant as platform: "r1132" becomes "R1132".
		String myPlatform = StringUtils.safeString(tenant).toUpperCase(Locale.ROOT);

		//
		// resolve service with registry
		if (!StringUtils.isNullOrBlank(tenant)) {
			try {
				url = registryClient(this.httpSession.getServletContext())
						.getServicesByPlatformNoAuth(myPlatform, myService)
						.getServiceUrl(myPlatform, myService);
			} catch (RegistryClientException e) {
				// Only the generic registry-client error code is swallowed, leaving url null so
				// the fallbacks below run. Any other registry error is logged and rethrown, so
				// http fails without trying them.
				if (e.getErrorCode() != RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR.errorCode) {
					if (logger.isTraceEnabled()) {
						logger.error("[{}] Uri not resolved with MyApps registry", service, e);
					} else {
						logger.error("[{}] Uri not resolved with MyApps registry ({})", service, e.getMessage());
					}
					throw e;
				}
			} catch (LinkageError e) {
				// registry client not usable: fall back to the other resolutions below.
			}
		}
		if (StringUtils.isNullOrBlank(url)) {
			//
			// resolve service through init parameters
			url = CVServletWebApplication.get(context).getInitParameter((String) null, "",
					"resolve", service, "url");
		} else {
			logger.info("[{}] Uri resolved with myApps registry (service={}, platform={}): {}", service, myService, myPlatform,
					url);
		}
		// A non-blank URL from the registry or the init parameter skips the HostUrl lookup.
		if (!StringUtils.isNullOrBlank(url)) {
			logger.info("[{}] Uri resolved with cvServlet init parameters: {}", service, url);
		} else {
			//
			// resolve service through host url
			url = HostUrl.resolve(CVServletWebApplication.get(context).load(HostUrl.class), null);
		}
		if (StringUtils.isNullOrBlank(url)) {
			//
			// fall back to cvservlet url
			url = CVServletWebApplication.getHostURL(context);
		}
		if (StringUtils.isNullOrBlank(url)) {
			logger.error("[{}] Uri not resolved", service);
			return null;
		}
		final Matcher urlMatcher = URL_EXTRACTOR.matcher(url);
		final String protocol, host;
		if (urlMatcher.matches()) {
			protocol = urlMatcher.group(1);
			host = urlMatcher.group(2);
		} else {
			protocol = "https";
			host = url;
		}
		final String tenantLowerCase = StringUtils.safeString(tenant).toLowerCase(Locale.ROOT);
		if (StringUtils.isNullOrBlank(tenant)) {
			return protocol + "://" + host;
		}

		if (host.toLowerCase(Locale.ROOT).startsWith(tenantLowerCase)) {
			return protocol + "://" + host;
		}

		/*
		 * Glue tenant on the host name.
		 */
		return protocol + "://" + tenantLowerCase + "-" + host.replaceAll("^-", "");
	}

	// ----------------------------------------------------------------------

	// User name in case we need to log out all services.
	private String username = null;

	/**
	 * Not serialized with the session attribute; get and valueBound set it again.
	 */
	private transient HttpSession httpSession = null;

	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		httpSession = event.getSession();
	}

	/**
	 * Runs when the invoker is removed from its session, including when the session is invalidated
	 * or times out. It sends GET <serviceUrl>/logout to each service in state IN, using that
	 * service's own cookie store so the service's session is the one ended. It runs inside a log
	 * context tagged with the user and a hash of the session id. Failures are only logged and do
	 * not stop the loop.
	 */
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {

		try (com.lanvebex.federated_search.utils.Log.Context logContext = Log.logContext("id",
				Long.toString(-1L), "user", username, "fedSearchHash",
				Integer.toHexString(event.getSession().getId().hashCode()))) {
			for (ServiceStatus status : services.values()) {
				if (!status.is(ServiceState.IN)) {
					continue;
				}
				final HttpContext httpContext = new BasicHttpContext();
				httpContext.setAttribute(HttpClientContext.COOKIE_STORE, status.cookieStore);
				// Closing the response through try-with-resources returns its connection to the
				// shared pool.
				try (CloseableHttpResponse httpResponse = httpClient(event.getSession().getServletContext())
						.execute(RequestBuilder.get(status.serviceUrl + "/logout").build(), httpContext)) {
					if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
						logger.debug("log out succeed from service {}", status.serviceUrl);
					} else {
						logger.info("log out failed from service {}", status.serviceUrl);
					}
				} catch (IOException e) {
					if (logger.isTraceEnabled()) {
						logger.error("log out failed from service {}", status.serviceUrl, e);
					} else {
						logger.info("log out failed from service {} ({})", status.serviceUrl, e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Returns a view that passes the given tenant to http on every call while sharing this
	 * invoker's service states and cookies.
	 */
	public HttpInvoker withTenant(final String tenant) {
		return new HttpInvoker() {
			@Override
			public CloseableHttpResponse http(final String service, final String rootPath,
					final RequestBuilder requestBuilder)
					throws RegistryClientException, CASException, IOException {
				return CVServletWebHttpInvoker.this.http(tenant, service, rootPath, requestBuilder);
			}
		};
	}

	// ----------------------------------------------------------

	@Override
	public CloseableHttpResponse http(final String service, final String rootPath, final RequestBuilder requestBuilder)
			throws RegistryClientException, IOException, CASException {
		// Without a tenant, the registry is skipped and the URL gets no tenant prefix.
		return http(null, service, rootPath, requestBuilder);
	}

	/**
	 * Builds the request on the resolved service URL and sends it with that service's cookies,
	 * adding a proxy ticket while the service state is OUT or TIMEOUT. The response is updated
	 * from the result and returned open, so the caller must close it. Exceptions set a state
	 * matching the failure and are rethrown.
	 */
	public CloseableHttpResponse http(final String tenant, final String service, final String rootPath,
			final RequestBuilder requestBuilder)
			throws RegistryClientException, IOException, CASException {
		String proxyTicket;
		CloseableHttpResponse httpResponse;

		// Kept so valueUnbound can tag its logout log context with the user.
		if (username == null) {
			username = CASHelper.getUsername(httpSession, null);
		}

		final String serviceUrl = resolveUrl(tenant, service);
		// Thrown before any ServiceStatus exists, so no state is recorded for an unresolvable
		// service.
		if (StringUtils.isNullOrBlank(serviceUrl)) {
			throw new UnknownHostException("Unable to resolve " + service + " uri");
		}

		// There is one ServiceStatus per resolved URL, so tenants that resolve to the same URL
		// share cookies and state. The stored tenant is overwritten by the latest caller's.
		ServiceStatus serviceStatus = services.computeIfAbsent(serviceUrl, ServiceStatus::new)
				.setTenant(tenant);
		try {
			final HttpContext httpContext = new BasicHttpContext();
			httpContext.setAttribute(HttpClientContext.COOKIE_STORE, serviceStatus.cookieStore);

			// Leading slashes of rootPath are stripped so exactly one slash separates it from the
			// base: "//api/x" gives "<url>/api/x".
			requestBuilder.setUri(serviceUrl + "/" + rootPath.replaceAll("^/+", "")).addParameter("tenant", tenant);

			proxyTicket = null;
			// Runs at most twice. A new status starts as OUT, so the first try already carries a
			// ticket and the loop ends after one pass. For a service marked IN, a 302 to its login
			// page sets OUT, closes the response and repeats with a ticket. A second login
			// redirect ends the loop because proxyTicket is then set, and that response is
			// returned.
			do {
				if (serviceStatus.is(ServiceState.OUT, ServiceState.TIMEOUT)) {
					proxyTicket = CASHelper.getProxyTicket(httpSession, serviceUrl);
					requestBuilder.addParameter("ticket", proxyTicket);
				}

				final HttpUriRequest httpRequest = requestBuilder.build();
				httpResponse = httpClient(this.httpSession.getServletContext())
						.execute(httpRequest, httpContext);

				// A 401 is returned as is with no ticket retry. The next call also goes without a
				// ticket, since UNAUTHORIZED is not a ticket state.
				if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED) {
					serviceStatus.setState(ServiceState.UNAUTHORIZED);
				} else if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_MOVED_TEMPORARILY &&
						StringUtils.safeString(httpResponse.getFirstHeader("Location")).indexOf("login?service=") >= 0) {
					// redirected to the login page: session on the service is gone
					serviceStatus.setState(ServiceState.OUT);
					// Only the ticketless response is closed, because the loop replaces it; the
					// response after a ticket is returned to the caller.
					if (proxyTicket == null) {
						httpResponse.close();
					}
				} else {
					serviceStatus.setState(ServiceState.IN);
				}
			} while ((proxyTicket == null) && serviceStatus.is(ServiceState.OUT));

			return httpResponse;
		} catch (CASException e) {
			if (logger.isTraceEnabled()) {
				logger.error("Unable to retrieve proxy-ticket for service {}", serviceUrl, e);
			} else {
				logger.error("Unable to retrieve proxy-ticket for service {}: {}", serviceUrl, e.getMessage());
			}
			serviceStatus.setState(ServiceState.OUT);
			throw e;
		} catch (UnknownHostException e) {
			if (logger.isTraceEnabled()) {
				logger.error("Unknown host for service {}", serviceUrl, e);
			} else {
				logger.error("Unknown host for service {}: {}", serviceUrl, e.getMessage());
			}
			// DNS_UNKNOWN_HOST is not a ticket state, so the next call tries again without a
			// ticket.
			serviceStatus.setState(ServiceState.DNS_UNKNOWN_HOST);
			throw e;
		} catch (ConnectTimeoutException | SocketTimeoutException e) {
			if (logger.isTraceEnabled()) {
				logger.error("Timeout for service {}", serviceUrl, e);
			} else {
				logger.error("Timeout for service {}: {}", serviceUrl, e.getMessage());
			}
			// TIMEOUT, like OUT, makes the next call fetch a proxy ticket before its first
			// request.
			serviceStatus.setState(ServiceState.TIMEOUT);
			throw e;
		} catch (IOException e) {
			if (logger.isTraceEnabled()) {
				logger.error("IO error for service {}", serviceUrl, e);
			} else {
				logger.error("IO error for service {}: {}", serviceUrl, e.getMessage());
			}
			serviceStatus.setState(ServiceState.OUT);
			throw e;
		}
	}

	// ----------------------------------------------------------------------

	enum ServiceState {
		/**
		 * The last response was neither a 401 nor a login redirect. Only services in this state
		 * get a logout request.
		 */
		IN,
		/**
		 * Initial state; it also follows a login redirect, a proxy-ticket failure or an I/O error,
		 * and it triggers a ticket on the next call.
		 */
		OUT,
		UNAUTHORIZED,
		DNS_UNKNOWN_HOST,
		TIMEOUT
	}

	/**
	 * Holds per-URL state shared by all calls of one session. State and tenant are volatile so
	 * concurrent requests of the session see each other's updates; the cookie store carries the
	 * service's session cookies between calls.
	 */
	static class ServiceStatus implements Serializable {

		private static final long serialVersionUID = 1L;

		volatile ServiceState state = ServiceState.OUT;
		volatile String tenant = null;
		final String serviceUrl;
		final CookieStore cookieStore = new BasicCookieStore();

		ServiceStatus() {
			this(null);
		}

		ServiceStatus(String serviceUrl) {
			this.serviceUrl = serviceUrl;
		}

		ServiceStatus setState(ServiceState state) {
			this.state = state;
			return this;
		}

		ServiceStatus setTenant(String tenant) {
			this.tenant = tenant;
			return this;
		}

		/**
		 * True when the current state equals any of the given states; with no arguments it is
		 * false.
		 */
		public boolean is(ServiceState... state) {
			for (ServiceState s : state) {
				if (this.state == s) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * state
	 */
	private final ConcurrentHashMap<String, ServiceStatus> services = new ConcurrentHashMap<>();

	// ----------------------------------------------------------------------
	// constants

	static final int SOCKET_TIMEOUT_MILLISEC = 20000;
	/**
	 * Fallback timeouts in milliseconds for the shared HttpClient, used when the httpClient init
	 * parameters are not set.
	 */
	static final int CONNECTION_TIMEOUT_MILLISEC = 2000;
	static final int CONNECTION_REQUEST_MANAGER_TIMEOUT_MILLISEC = 20000;

}
