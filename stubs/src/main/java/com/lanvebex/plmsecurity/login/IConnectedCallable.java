// Stand-in for the maker's PLM sign-in library: not the real product. Only what the code calls.
package com.lanvebex.plmsecurity.login;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import matrix.db.Context;

/** Work run by {@link LoginService} with the signed-in user's context. */
public interface IConnectedCallable {
    String getName();

    void run(HttpServletRequest request, HttpServletResponse response, Context context, Object... args) throws Exception;
}
