/*
 * Supplies a request-bound HostUrl resolver that works out the protocol and host for the
 * application. get copies the application's HostUrl list and, if its last entry is still
 * unresolved, swaps in a resolver tied to the current request. On resolve, the protocol comes from
 * the tenant, the forwarded header or the request scheme. The host comes from the Matrix
 * environment, or failing that from the request's headers. Only an environment host is saved on
 * the application.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.HostUrl;
import com.lanvebex.cv.misc.Log;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.lanvebex.federated_search.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class CVServletWebHostUrl extends HostUrl.LazyResolver {
    /**
     * Holds HostUrl's simple name, not this class's, so log lines carry that tag.
     */
    private static String className;

    private final HttpServletRequest request;

    public static List<HostUrl> get(HttpServletRequest request) {
        // A copy: a resolver bound to this request serves this request only, not the application.
        List<HostUrl> ret = new ArrayList<>(CVServletWebApplication.get(request.getServletContext()).load(HostUrl.class));
        HostUrl hostUrl = CollectionUtils.last(ret); 

        // Only an unresolved lazy resolver in last position is replaced; otherwise the copied list
        // is returned as loaded.
        if (hostUrl instanceof HostUrl.LazyResolver && ! ((HostUrl.LazyResolver) hostUrl).isResolved())
            ret.set(ret.size() - 1, new CVServletWebHostUrl(request));

        return ret;
    }

    private CVServletWebHostUrl(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    protected HostUrl resolve(Context matrixContext) {
        String tenant;

        // A Matrix context takes priority for finding the tenant; without one the request decides.
        if (matrixContext != null)
            tenant = MatrixUtils.getTenant(matrixContext, null);
        else
            tenant = CVServletWebRequest.getRequestTenant(this.request, null);

        String proto;

        // https is the protocol of choice when there is a tenant
        if (! StringUtils.isNullOrBlank(tenant))
            proto = "https";

        else if (this.request != null && checkProto(this.request.getHeader("X-Forwarded-proto"))) {
            // A proxy's X-Forwarded-proto wins over the connection's own scheme; checkProto
            // accepts only http or https in any case, so other values fall through.
            proto = this.request.getHeader("X-Forwarded-proto");
            Log.startup.debug("[{}] {}: {}", className, "X-Forwarded-proto", proto);
        }

        else if (this.request != null && checkProto(this.request.getScheme()))
            proto = this.request.getScheme();

        else
            // Default
            proto = "https";

        String host = "";

        if (matrixContext != null) {
            host = MatrixUtils.getHostUrl(matrixContext, this.request.getContextPath());
        }
        // Only a host from the environment is kept for the application; one built from a request's
        // headers serves that request alone.
        final boolean fromEnvironment = !StringUtils.isNullOrEmpty(host);

        if (!fromEnvironment && this.request != null) {
            Log.startup.info("[{}] Failed to build host from the env -> use the request", className);
            host = buildHostURL(matrixContext, this.request);
        }

        // Null reports failure to the caller when neither the environment nor the request produced
        // a host.
        if (StringUtils.isNullOrEmpty(host)) {
            Log.startup.error("[{}][{}] Failed to build proto / host");
            return null;
        } else {
            Log.startup.debug("[{}] HOST_URL: proto {} host {}", className, proto, host);
            if (fromEnvironment)
                CVServletWebApplication.setHostURL(this.request.getServletContext(), proto + "://" + host.replaceFirst("^[a-z]+://", ""));
            return HostUrl.make(proto, host);
        }
    }

    private static boolean checkProto(String name) {
        return !StringUtils.isNullOrBlank(name) && ("https".equalsIgnoreCase(name) || "http".equalsIgnoreCase(name));
    }

    /**
     * Builds host:port plus context path, with no scheme. Forwarded host and port headers win over
     * the server name and local port. A host name starting with the tenant loses that prefix, so
     * tenant t1, host t1node, port 8443 and path /cv give node:8443/cv.
     */
    private static String buildHostURL(matrix.db.Context matrixContext, HttpServletRequest request) {
        String xForwardedHost, xForwardedPort, hostName, serverPort, contextPath;

        xForwardedHost = request.getHeader("X-Forwarded-Host");
        xForwardedPort = request.getHeader("X-Forwarded-port");
        contextPath = request.getContextPath();

        Log.startup.debug("[{}] {}: {}", className, "X-Forwarded-Host", xForwardedHost);
        Log.startup.debug("[{}] {}: {}", className, "X-Forwarded-port", xForwardedPort);

        hostName = xForwardedHost == null ? request.getServerName() : xForwardedHost;
        serverPort = xForwardedPort == null ? String.valueOf(request.getLocalPort()) : xForwardedPort;
        String tenant = MatrixUtils.getTenant(matrixContext, null);
        if (! StringUtils.isNullOrBlank(tenant) && hostName != null && hostName.startsWith(tenant))
            hostName = hostName.substring(tenant.length());

        // Always return an url with a port number
        return new StringBuilder(128)
                .append(hostName).append(':')
                .append(serverPort)
                .append(contextPath)
                .toString();
    }

    static {
        className = HostUrl.class.getSimpleName();
    }
}
