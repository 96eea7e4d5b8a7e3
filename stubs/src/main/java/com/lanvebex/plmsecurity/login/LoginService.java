// Stand-in for the maker's PLM sign-in library: not the real product. Only what the code calls.
package com.lanvebex.plmsecurity.login;

import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import matrix.db.Context;

/**
 * Runs a callable with the context of the user the request is signed in as (the sign-in stand-in's
 * {@link Framework#getFrameContext}); a request with no signed-in user is refused with a
 * SecurityException. Both entry points behave alike: the stand-in keeps no sessions of its own.
 */
public class LoginService {

    public LoginService(Object config) {
    }

    public void runAsAlreadyAuthenticated(HttpServletRequest request, HttpServletResponse response, IConnectedCallable callable, Object... args) throws Exception {
        run(request, response, callable, args);
    }

    public void runInNewAuthenticatedSession(HttpServletRequest request, HttpServletResponse response, IConnectedCallable callable, Object... args) throws Exception {
        run(request, response, callable, args);
    }

    private static void run(HttpServletRequest request, HttpServletResponse response, IConnectedCallable callable, Object... args) throws Exception {
        Context context = Framework.getFrameContext(request);
        if (context == null) {
            throw new SecurityException(callable.getName() + ": request not signed in");
        }
        try (context) {
            callable.run(request, response, context, args);
        }
    }
}
