/*
 * Runs a query behind cookie-based authentication. run() hands this object to LoginService as its
 * IConnectedCallable, together with the servlet request, response, shared CVServletParam and
 * query. The callback overload receives the matrix Context and stores it on CVServletParam. It
 * stops the login timer and only then calls the base RequestRunner.run, so the query executes with
 * the context already in place.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.plmsecurity.login.IConnectedCallable;
import com.lanvebex.plmsecurity.login.LoginService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import matrix.db.Context;

public final class HttpRequestRunner extends RequestRunner implements IConnectedCallable {
    private final static String className = HttpRequestRunner.class.getSimpleName();

    private final CVServletParam cvServletParam;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    
    public HttpRequestRunner(ELLQLQuery query, CVServletParam cvServletParam, HttpServletRequest request, HttpServletResponse response) {
        super(query);

        this.cvServletParam = cvServletParam;
        this.request = request;
        this.response = response;
    }

    @Override
    public void run() throws Exception {
        // The LOGIN event started here is stopped in the callback overload, so the logged time
        // covers authentication up to the moment the context is handed back.
        cvServletParam.timer.start(Timer.Event.LOGIN);
        final LoginService login = new LoginService(null);

        Log.logger.debug("[{}][{}][M1_AUTH_WITH_COOKIE]", cvServletParam.id, className);
        login.runAsAlreadyAuthenticated(request, response, this, cvServletParam, query);
    }


    @Override
    public void run(HttpServletRequest request, HttpServletResponse response, Context context, Object... objects) throws Exception {
        Log.logger.debug("[{}][{}][INIT QUERY + M1_Context] Time {} ms", cvServletParam.id, className, cvServletParam.getElapsedTimeMillis());
        this.cvServletParam.setM1Context(context);

        cvServletParam.timer.stop(Timer.Event.LOGIN);
        Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Timer.Event.LOGIN));

        super.run();
    }

    @Override
    public String getName() {
        return "CVServlet";
    }
}
