/*
 * Runs every registered CVServletAnyAuthenticatedRequest listener for the caller's tenant, at most
 * once per delay window, whenever an authenticated session passes through the filter or calls the
 * servlet. Both entry points go through refresh. It checks for a CAS principal, then claims the
 * tenant's slot in a per-tenant timestamp map kept as a ServletContext attribute, then invokes
 * each listener in an anonymous Matrix context. Each listener's failure is caught and logged, so
 * the remaining listeners still run.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.CVServletAnyAuthenticatedRequest;
import com.lanvebex.cv.HttpInvoker;
import com.lanvebex.cv.Registry;
import com.lanvebex.cv.misc.CASHelper;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.federated_search.exceptions.CASException;
import com.lanvebex.federated_search.utils.Log;
import com.lanvebex.federated_search.utils.StringUtils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.GenericServlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.jasig.cas.client.authentication.AttributePrincipal;

public class CVServletWebCacheLoader extends GenericServlet implements Filter {
    private static final long serialVersionUID = 1742624549009086613L;
    /**
     * Key of the ServletContext attribute that holds the timestamp map, and the tag in log lines;
     * the static block at the end sets it to the simple class name.
     */
    private static String className;

    /**
     * Delay in seconds, used as the default for the application setting read in refreshDelay; both
     * init methods replace it.
     */
    private int refreshDelay = 60;

    /**
     * Returns the tenant's last run time in epoch milliseconds, or 0 if none, creating the shared
     * map on first use; being synchronized on the class stops that creation racing with
     * setLastInvocation.
     */
    private static synchronized long getLastInvocation(ServletContext context, String tenant) {
        ConcurrentHashMap<String, Long> lastInvocations = (ConcurrentHashMap<String, Long>) context.getAttribute(className);
        if (lastInvocations == null) {
            context.setAttribute(className, lastInvocations = new ConcurrentHashMap<String, Long>());
        }

        return lastInvocations.getOrDefault(StringUtils.safeString(tenant), 0L);
    }

    /**
     * Returns the time it replaced (0 if none), so refresh can tell whether another thread wrote
     * between its read and this write.
     */
    private static synchronized Long setLastInvocation(ServletContext context, String tenant, long time) {
        ConcurrentHashMap<String, Long> lastInvocations = (ConcurrentHashMap<String, Long>) context.getAttribute(className);
        if (lastInvocations == null) {
            context.setAttribute(className, lastInvocations = new ConcurrentHashMap<String, Long>());
        }

        Long previous = lastInvocations.put(StringUtils.safeString(tenant), time);
        return previous == null ? 0L : previous;
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        // parseInt fails on a missing (null) or non-numeric parameter, so either case falls back
        // to 900 seconds for the filter.
        try {
            this.refreshDelay = Integer.parseInt(config.getInitParameter("refresh-delay"));
        } catch (Throwable t) {
            // Default is 15mn
            this.refreshDelay = 60 * 15;
        }
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Same parsing as the filter variant, but the servlet falls back to 300 seconds.
        try {
            this.refreshDelay = Integer.parseInt(config.getInitParameter("refresh-delay"));
        } catch (Throwable t) {
            // Default is 5mn
            this.refreshDelay = 60 * 5;
        }
    }

    /**
     * Returns the throttle window in milliseconds. A cvServletRefresh parameter forces 10 seconds;
     * otherwise the setting cache/<min>/delay, in seconds and defaulting to refreshDelay, is
     * multiplied by 1000, so 300 gives 300000.
     */
    private long refreshDelay(ServletRequest request, String min) {
        if (((HttpServletRequest) request).getParameterMap().containsKey("cvServletRefresh"))
            return 10000L;
        else
            return 1000 * CVServletWebApplication.get(request.getServletContext()).getInitParameter(this.refreshDelay, new String[] { "cache", min, "delay" });
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        // The chain runs in finally, so the request proceeds even when refresh throws.
        try {
            refresh(request, response, refreshDelay(request, "worst"));
        } finally {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        // Answers 204 when the listeners ran, 304 when the call was throttled or unauthenticated;
        // no body is written.
        boolean refresh = refresh(request, response, refreshDelay(request, "best"));
        ((HttpServletResponse) response).setStatus(refresh ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_NOT_MODIFIED);
    }

    private static boolean refresh(ServletRequest request, ServletResponse response, long delay) throws ServletException, IOException {
        // getSession(false) does not create a session; without one nothing runs and false is
        // returned.
        HttpSession session = ((HttpServletRequest) request).getSession(false);
        if (session != null) {
            AttributePrincipal principal;

            try {
                principal = CASHelper.getPrincipal(session);
            } catch (CASException e) {
                // Not authenticated
                return false;
            }

            if (principal != null) {
                final String tenant = CVServletWebRequest.getRequestTenant((HttpServletRequest) request, null);

                long lastInvocation;

                // Optimistic claim loop. With delay 300000, threads A and B both read 0; A writes
                // 1000, gets 0 back and proceeds; B writes 1005, gets 1000, loops, reads 1005 and
                // returns false because 0 < 300000.
                do {
                    lastInvocation = getLastInvocation(request.getServletContext(), tenant);
                    long now = System.currentTimeMillis();

                    // A stored 0 means never run, so the first request for a tenant always passes.
                    if (lastInvocation > 0 && (now - lastInvocation) < delay)
                        return false;

                    // The returned Long is unboxed and compared by value; a mismatch means another
                    // thread wrote in between.
                    if (lastInvocation == setLastInvocation(request.getServletContext(), tenant, now))
                        break;
                } while (true);

                // Every log line from the listeners is tagged with user, tenant and a hash of the
                // session id; id is fixed at -1.
                try (Log.Context logContext = com.lanvebex.cv.misc.Log.logContext(
                                "id", Long.toString(-1L),
                                "user", principal.getName(),
                                "tenant", tenant,
                                "fedSearchHash", Integer.toHexString(session.getId().hashCode())
                )) {
                    final HttpInvoker httpInvoker = CVServletWebHttpInvoker.get((HttpServletRequest) request);
                    final Registry registry = CVServletWebApplication.get(((HttpServletRequest) request).getServletContext());

                    for (CVServletAnyAuthenticatedRequest cvServletListener: registry.getAll(CVServletAnyAuthenticatedRequest.class)) {
                        java.lang.Throwable failure;
                        long startTime;

                        try {
                            startTime = System.currentTimeMillis();
                            // The callable returns the listener's Throwable instead of throwing
                            // it, and the rethrow below sends it to the logging catch. Listeners
                            // are skipped when the tenant is not active.
                            failure = MatrixUtils.runInAnonymousContext(null, tenant, new MatrixUtils.MatrixCallable<java.lang.Throwable>() {
                                @Override
                                public java.lang.Throwable evaluate(final Context matrixContext) throws MatrixException {
                                    try {
                                        if (MatrixUtils.isActiveTenant(matrixContext, tenant))
                                            cvServletListener.onAuthenticatedRequest(registry, matrixContext, httpInvoker);

                                        return null;
                                    } catch (java.lang.Throwable failure) {
                                        return failure;
                                    }
                                }
                            });

                            if (failure != null)
                                throw failure;

                            com.lanvebex.cv.misc.Log.startup.info("[{}][{}][{}] Service refresh done - {} ms", className, cvServletListener.getClass().getCanonicalName(), tenant, System.currentTimeMillis() - startTime, ((HttpServletRequest) request).getRequestURI());
                        } catch (java.lang.Throwable e) {
                            // Do not warn if the error is that the tenant does not exist
                            if (e.getMessage() != null && e.getMessage().matches("^.*tenant .* does not exist.*$"))
                                com.lanvebex.cv.misc.Log.startup.trace("[{}][{}][{}] Service refresh failure", className, cvServletListener.getClass().getCanonicalName(), tenant);
                            else {
                                // Only display the stack trace in trace mode
                                if (com.lanvebex.cv.misc.Log.startup.isTraceEnabled())
                                    com.lanvebex.cv.misc.Log.startup.error("[{}][{}][{}] Service refresh failure", className, cvServletListener.getClass().getCanonicalName(), tenant, e);
                                else
                                    com.lanvebex.cv.misc.Log.startup.error("[{}][{}][{}] Service refresh failure: {}", className, cvServletListener.getClass().getCanonicalName(), tenant, e.getMessage());
                            }
                        }
                    }
                }

                // True even if every listener failed: it means this call claimed the slot and ran
                // them.
                return true;
            }
        }

        return false;
    }

    static {
        CVServletWebCacheLoader.className = CVServletWebCacheLoader.class.getSimpleName();
    }
}
