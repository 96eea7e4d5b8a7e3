// Stand-in for the maker's request-adapter library: not the real product. Only what the servlets call.
package com.lanvebex.i3dx.engineadapter.base;

import com.lanvebex.i3dx.engineadapter.itf.I3DXIEngine;
import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an engine on an HTTP request: reads the request into an {@link I3DXRequest}, runs the runner
 * the engine builds with the signed-in user's context, then copies the {@link I3DXResponse} to the
 * HTTP response. A request with no signed-in user gets 401 and runs nothing.
 */
public class I3DXRequestManager {
    private static final Logger logger = LoggerFactory.getLogger(I3DXRequestManager.class);
    private static final String SECURITY_TOKEN = "SecurityToken";

    public I3DXRequestManager(Object config) {
    }

    public void doPostExecute(I3DXIEngine engine, HttpServletRequest request, HttpServletResponse response) throws Exception {
        I3DXArgs args = new I3DXArgs();
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            for (String v : e.getValue()) {
                args.add(e.getKey(), v);
            }
        }
        I3DXArgs header = new I3DXArgs();
        for (String name : Collections.list(request.getHeaderNames())) {
            for (String v : Collections.list(request.getHeaders(name))) {
                header.add(name, v);
            }
        }
        // a request wrapper may supply the security token through getHeader alone
        String token = request.getHeader(SECURITY_TOKEN);
        if (token != null && header.getList().keySet().stream().noneMatch(SECURITY_TOKEN::equalsIgnoreCase)) {
            header.add(SECURITY_TOKEN, token);
        }
        I3DXRequest i3dxRequest = new I3DXRequest(args, header, request.getInputStream().readAllBytes());
        I3DXResponse i3dxResponse = new I3DXResponse();

        Context context = Framework.getFrameContext(request);
        if (context == null) {
            logger.info("refused {}: no signed-in user", request.getRequestURI());
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "not signed in");
            return;
        }
        try (context) {
            engine.buildRequestRunner(new I3DXContext(context), i3dxRequest, i3dxResponse).execute();
        }

        response.setStatus(i3dxResponse.getReturnCode());
        for (Map.Entry<String, List<String>> e : i3dxResponse.getHeader().getList().entrySet()) {
            for (String v : e.getValue()) {
                response.addHeader(e.getKey(), v);
            }
        }
        response.getOutputStream().write(i3dxResponse.body());
        response.flushBuffer();
    }
}
