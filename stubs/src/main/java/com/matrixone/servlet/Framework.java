// Stand-in for the PLM web framework: not the real product. Gives the database context of the
// user the request is signed in as (by stubs.plm.SignInFilter, the stand-in sign-in).
package com.matrixone.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;

import org.jasig.cas.client.validation.Assertion;

import stubs.plm.PlmWorld;
import stubs.plm.SignInFilter;
import stubs.world.SampleWorld;

public final class Framework {

    private Framework() {
    }

    /**
     * The context of the session's signed-in user, in the security context the SecurityContext
     * header or parameter names (else the user's first one). Null when nobody is signed in or the
     * security context is not the user's. The caller closes it.
     */
    public static Context getFrameContext(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Object value = session == null ? null : session.getAttribute(SignInFilter.ASSERTION);
        if (!(value instanceof Assertion assertion) || !assertion.isValid() || assertion.getPrincipal() == null) {
            return null;
        }
        SampleWorld.User user = PlmWorld.world().user(assertion.getPrincipal().getName());
        if (user == null) {
            return null;
        }
        String role = request.getHeader("SecurityContext");
        if (role == null) {
            role = request.getParameter("SecurityContext");
        }
        if (role == null) {
            role = user.securityContexts.isEmpty() ? "" : user.securityContexts.get(0);
        } else if (!user.securityContexts.contains(role)) {
            return null;
        }
        return Context.signedIn(user, role, System.getProperty("ematrix.server.host"));
    }
}
