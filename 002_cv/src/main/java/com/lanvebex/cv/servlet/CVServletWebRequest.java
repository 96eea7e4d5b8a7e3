/*
 * Computes values once per servlet request and caches them as request attributes: a sequential
 * request id, a timer, the tenant and the user name. Later calls in the same request return the
 * cached value, and the setters replace the cached tenant or user name so later getters return
 * what was set.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.misc.CASHelper;
import com.lanvebex.cv.misc.Log;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

// ----------------------------------------------------------------------

public class CVServletWebRequest {

	// ----------------------------------------------------------------------
	// static

	static final String unknownUser = "?user?";
	static final String PROTO_HEADER = "X-Forwarded-proto";
	static final String PORT_HEADER = "X-Forwarded-port";
	static final String HOST_HEADER = "X-Forwarded-Host";
	static final String TENANT_HEADER = "X-Forwarded-Tenant";

	/**
	 * Ids come from a shared counter, so each request gets a new one while repeated calls within a
	 * request return the same id.
	 */
	public static long getRequestId(HttpServletRequest request) {
		Long requestId = (Long) request.getAttribute("request_id");
		if (requestId == null) {
			requestId = Log.request_id.incrementAndGet();
			request.setAttribute("request_id", requestId);
		}
		return requestId;
	}

	public static Timer getRequestTimer(HttpServletRequest request) {
		Timer requestTimer = (Timer) request.getAttribute("request_timer");
		if (requestTimer == null) {
			requestTimer = new Timer("CVServlet");
			request.setAttribute("request_timer", requestTimer);
		}
		return requestTimer;
	}

	public static String getRequestTenant(HttpServletRequest request) {
		return getRequestTenant(request, "unknown");
	}

	/**
	 * Cloud mode is on when the isCloud context parameter is "true" in any case, or when the
	 * PodDefinitionName environment variable is non-blank.
	 */
	static boolean isCloud(HttpServletRequest request) {
		return Boolean.parseBoolean(request.getServletContext().getInitParameter("isCloud")) ||
				!StringUtils.isNullOrBlank(System.getenv("PodDefinitionName"));
	}

	/**
	 * Looks in order at the cached attribute, the tenant header, then in cloud mode the forwarded
	 * host up to its first hyphen: host "r1-app.example" gives "r1". A found tenant is uppercased
	 * to "R1" and cached. The default is returned but not cached, so the lookup repeats on the
	 * next call.
	 */
	public static String getRequestTenant(HttpServletRequest request, String defaultTenant) {
		String tenant = (String) request.getAttribute("request_tenant");
		if (tenant != null) {
			return tenant;
		}
		tenant = request.getHeader(TENANT_HEADER);
		// A missing host header becomes an empty string, which yields an empty tenant and thus the
		// default.
		if (StringUtils.isNullOrBlank(tenant) && isCloud(request)) {
			// in cloud, the tenant is the part of the forwarded host before the first "-"
			tenant = StringUtils.safeString(request.getHeader(HOST_HEADER)).split("-")[0];
		}
		if (StringUtils.isNullOrBlank(tenant)) {
			return defaultTenant;
		}
		request.setAttribute("request_tenant", tenant = tenant.toUpperCase(Locale.ROOT));

		return tenant;
	}

	static void setRequestTenant(HttpServletRequest request, String tenant) {
		request.setAttribute("request_tenant", tenant);
	}

	/**
	 * Reads the user name from the session, with "?user?" when there is none. request.getSession()
	 * creates a session if the request has none.
	 */
	public static String getRequestUserName(HttpServletRequest request) {
		String userName = (String) request.getAttribute("request_username");
		if (userName == null) {
			userName = CASHelper.getUsername(request.getSession(), unknownUser);
			request.setAttribute("request_username", userName);
		}
		return userName;
	}

	static void setRequestUserName(HttpServletRequest request, String userName) {
		request.setAttribute("request_username", userName);
	}
}
