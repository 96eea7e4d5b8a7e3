/*
 * Works out the public base URL of this service once and caches it for later requests. setHostURL
 * builds it from the SERVICE_URL environment property, or ENOVIA_URL plus the context path, or
 * else the forwarded or actual host, port and context path of the request. It wraps the result in
 * ProtoHostURL and stores the first one built in an AtomicReference. getHostURL returns "" until
 * that has succeeded, and in cloud mode prefixes the caller's tenant. getTenant separately derives
 * the tenant from the forwarded host header.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.servlet.listener.CVServletListener;
import com.lanvebex.federated_search.utils.StringUtils;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.net.MalformedURLException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class HostUrl
{
	static final String			className		= HostUrl.class.getSimpleName();

	private static final String	PROTO_HEADER	= "X-Forwarded-proto";
	private static final String	HOST_HEADER		= "X-Forwarded-Host";
	private static final String	PORT_HEADER		= "X-Forwarded-port";

	/**
	 * Protocol and base host pair; construction fails on a missing host but falls back to https
	 * for a bad protocol.
	 */
	public static final class ProtoHostURL
	{
		private final String proto;
		private final String host;

		/**
		 * Only http or https pass, case-insensitively; "HTTPS" passes, while "ftp" is logged and
		 * rejected.
		 */
		private static boolean checkProto(
		                                  long requestID, String proto)
		{
			boolean isCorrect = true;
			if (StringUtils.isNullOrEmpty(proto))
			{
				isCorrect = false;
				Log.startup.info(
				                 "[{}][{}] Invalid proto url: {}",
				                 requestID, className, proto);
			}
			else if (!"https".equalsIgnoreCase(proto) && !"http".equalsIgnoreCase(proto))
			{
				isCorrect = false;
				Log.startup.info(
				                 "[{}][{}] Invalid proto url (http || https): {}",
				                 requestID, className, proto
				);
			}

			return isCorrect;
		}

		private static boolean checkHost(
		                                 long requestID, String host)
		{
			boolean isCorrect = true;
			if (StringUtils.isNullOrEmpty(host))
			{
				isCorrect = false;
				Log.startup.info(
				                 "[{}][{}] Invalid host url: {}",
				                 requestID, className, host);
			}

			return isCorrect;
		}

		public ProtoHostURL(
		                    long requestID, String inputproto, String inputhost) throws MalformedURLException
		{
			if (!checkHost(requestID, inputhost))
			{
				this.host = "";
				this.proto = "";
				throw new MalformedURLException("Missing host");
			}

			if (!checkProto(requestID, inputproto))
			{
				// An invalid or missing protocol defaults to https instead of failing.
				this.proto = "https";
			}
			else
			{
				this.proto = inputproto;
			}

			// Lowercasing is used only for the scheme test; the stored host keeps its original
			// case.
			String tmpHost = inputhost.toLowerCase(Locale.ROOT);
			boolean hasProto = tmpHost.startsWith("http://") || tmpHost.startsWith("https://");

			if (hasProto || (CVServletConfig.isCloud() && inputhost.startsWith("-")))
			{
				this.host = inputhost;
			}
			else
			{
				this.host = this.proto + "://" + inputhost;
			}

			Log.startup.debug(
			                  "[{}][{}] HOST_URL: proto {} host {}",
			                  requestID, className, this.proto, this.host
			);
		}

		public String getURL(
		                     Context context)
		{
			if (CVServletConfig.isCloud())
			{
				return this.proto + "://" + context.getTenant() + this.host;
			}
			else
			{
				return this.host;
			}
		}
	}

	/**
	 * Set at most once, through compareAndSet in setHostURL. It stays null until a build succeeds,
	 * so getHostURL returns "" until then.
	 */
	private static AtomicReference<ProtoHostURL>	atomicHost			= new AtomicReference<ProtoHostURL>();
	static final String								UNKNOWN				= "unknown";

	/**
	 * Cloud mode always uses https. Otherwise the X-Forwarded-proto header wins over the request's
	 * own scheme.
	 */
	private static String buildProtocol(
	                                    long requestID, HttpServletRequest request)
	{
		String result = "https";

		if (CVServletConfig.isCloud() == false && request != null)
		{
			String tmpProto = request.getHeader(PROTO_HEADER);

			Log.startup.debug(
			                  "[{}][{}] {}: {}",
			                  requestID, className, PROTO_HEADER, tmpProto
			);

			result = tmpProto == null ? request.getScheme() : tmpProto;
		}

		return result;
	}

	/**
	 * Without a request, this falls back to the context registered with CVServletListener, and
	 * returns "" if neither is available.
	 */
	private static String getContextPath(
	                                     long requestID, HttpServletRequest request)
	{
		String contextPath = "";

		if (request != null)
		{
			contextPath = request.getContextPath();
		}
		else
		{
			ServletContext servletCtx = CVServletListener.getServletContext();
			if (servletCtx != null)
			{
				contextPath = servletCtx.getContextPath();
			}
			else
			{
				Log.startup.info(
				                 "[{}][{}] Unable to get the Context Path",
				                 requestID, className
				);
			}
		}

		return contextPath;
	}

	private static String buildURLFromEnvironment(
	                                              long requestID, Context context, HttpServletRequest request)
	{
		String url = "";

		if (context == null)
		{
			return url;
		}

		try
		{
			url = PropertyUtil.getEnvironmentProperty(context, "SERVICE_URL");
			if (!StringUtils.isNullOrEmpty(url))
			{
				Log.startup.debug(
				                  "[{}][{}] SERVICE_URL: {}",
				                  requestID, className, url
				);
				return url;
			}

			url = PropertyUtil.getEnvironmentProperty(context, "ENOVIA_URL");
			if (StringUtils.isNullOrEmpty(url))
			{
				return "";
			}

			String contentPath = getContextPath(requestID, request);

			Log.startup.debug(
			                  "[{}][{}] ENOVIA_URL: {}",
			                  requestID, className, url
			);
			Log.startup.debug(
			                  "[{}][{}] ContextPath: {}",
			                  requestID, className, contentPath
			);

			url += contentPath;
		}
		catch (FrameworkException e)
		{
			url = "";
			Log.startup.debug(
			                  "[{}][{}] Failed to build host url from the env ",
			                  requestID, className, e
			);
		}

		return url;
	}

	/**
	 * Produces host:port plus context path without a scheme; ProtoHostURL adds the scheme.
	 */
	private static String buildHostURL(
	                                   long requestID, Context context, HttpServletRequest request)
	{
		if (request == null)
		{
			return "";
		}

		StringBuilder url = new StringBuilder(128);

		String hostHeader = request.getHeader(HOST_HEADER);

		String portHeader = request.getHeader(PORT_HEADER);

		Log.startup.debug(
		                  "[{}][{}] {}: {}",
		                  requestID, className, HOST_HEADER, hostHeader
		);

		Log.startup.debug(
		                  "[{}][{}] {}: {}",
		                  requestID, className, PORT_HEADER, portHeader
		);

		String host = hostHeader == null ? request.getServerName() : hostHeader;
		// The fallback port is the local port the request arrived on.
		String port = portHeader == null ? String.valueOf(request.getLocalPort()) : portHeader;

		// A leading tenant is stripped so getURL can prepend each caller's tenant instead. For
		// example, "abc-x.example.com" with tenant "abc" becomes "-x.example.com", which
		// ProtoHostURL then keeps without a scheme.
		if (CVServletConfig.isCloud() && context != null)
		{
			String tenant = context.getTenant();
			if (host != null && host.startsWith(tenant))
			{
				host = host.substring(tenant.length());
			}
		}

		url.append(host);
		url.append(':');
		url.append(port);
		url.append(request.getContextPath());

		return url.toString();
	}

	public static void setHostURL(
	                              long requestID, Context context, HttpServletRequest request)
	{
		// The unlocked check skips the work once a value exists. compareAndSet(null, …) keeps the
		// first stored value even if two threads passed this check.
		if (atomicHost.get() == null)
		{
			synchronized (HostUrl.class)
			{
				String proto = buildProtocol(requestID, request);
				String url = buildURLFromEnvironment(requestID, context, request);
				if (StringUtils.isNullOrEmpty(url))
				{
					Log.startup.info(
					                 "[{}][{}] Failed to build host from the env -> use the request",
					                 requestID, className
					);
					url = buildHostURL(requestID, context, request);
				}

				try
				{
					ProtoHostURL tmpProtoHostURL = new ProtoHostURL(requestID, proto, url);

					atomicHost.compareAndSet(null, tmpProtoHostURL);
				}
				catch (MalformedURLException e)
				{
					Log.startup.info(
					                 "[{}][{}] Failed to build proto / host",
					                 requestID, className, e
					);
				}
			}
		}
	}

	public static String getHostURL(
	                                long requestID, Context context)
	{
		ProtoHostURL url = atomicHost.get();

		if (url == null)
		{
			Log.startup.info(
			                 "[{}][{}] Failed to build host url",
			                 requestID, className
			);
			return "";
		}
		return url.getURL(context);
	}

	/**
	 * Outside cloud mode this returns "". In cloud mode the request must be non-null, and the
	 * tenant is the text before the first "-" in X-Forwarded-Host.
	 */
	public static String getTenant(
	                               HttpServletRequest request)
	{
		if (CVServletConfig.isCloud() == false)
		{
			return "";
		}

		String tenant = request.getHeader(HOST_HEADER);
		if (tenant == null)
		{
			tenant = UNKNOWN;
		}
		else
		{
			// "abc-x.example.com" gives "abc". A header of just "-" splits into an empty array, so
			// it gives UNKNOWN.
			String[] token = tenant.split("-");
			if (token.length > 0)
			{
				tenant = token[0];
			}
			else
			{
				tenant = UNKNOWN;
			}
		}

		return tenant;
	}
}
