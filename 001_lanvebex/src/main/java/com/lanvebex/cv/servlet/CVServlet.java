/*
 * Runs each request of a query type under the Context of the signed-in user. login takes the frame
 * Context, wraps the request's path, parameters, headers and body as input and the response stream
 * with a JSON generator as output, and hands both to dispatch. The Context is closed in a finally
 * block however dispatch ends. Subclasses fix the QueryParam type.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.matrixone.servlet.Framework;

import jakarta.json.stream.JsonGenerator;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import matrix.db.Context;

import org.slf4j.Logger;

/**
 * base servlet for web queries run with the Context of the signed-in user
 */
public abstract class CVServlet<QueryParam> extends CVServletMonitoring {
    private static final long serialVersionUID = 4184402905391245313L;
    private static final Logger logger = Log.logger(CVServlet.class);

    protected CVServlet(AvailableQueryEnum aqe) {
        super(aqe);
    }

    /**
     * Runs the query with the signed-in user's Context, closed once the query is done. Without a
     * signed-in user the request is refused with 401.
     */
    @Override
    protected void login(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Context ctx = Framework.getFrameContext(request);
        // Without a Context there is no signed-in user, so the request ends with 401 before the
        // try block and nothing is closed.
        if (ctx == null) {
            logger.info("[{}] no signed-in user", queryType);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No signed-in user");
            return;
        }
        try {
            HttpRequestRunner<QueryParam> runner = new HttpRequestRunner<QueryParam>(request) {
            };
            runner.context = ctx;
            runner.inputParam = new HttpInputParam(request.getPathInfo(), request.getParameterMap(), getHeaders(request), request.getInputStream());
            OutputStream out = response.getOutputStream();
            // The generator writes UTF-8 JSON to the same stream the output parameter wraps.
            JsonGenerator jsonGenerator = getJsonGeneratorFactory(request).createGenerator(out, StandardCharsets.UTF_8);
            // Status, content type and encoding go straight to the servlet response, so what
            // dispatch sets here reaches the client.
            runner.outputParam = new HttpOutputParam(out, jsonGenerator) {
                @Override
                public int getStatus() {
                    return response.getStatus();
                }

                @Override
                public void setStatus(int status) {
                    response.setStatus(status);
                }

                @Override
                public void setContentType(String type) {
                    response.setContentType(type);
                }

                @Override
                public void setCharacterEncoding(String charset) {
                    response.setCharacterEncoding(charset);
                }
            };
            dispatch(request, response, runner);
        } finally {
            // A close failure is only logged at trace level so that it never replaces an exception
            // thrown by dispatch.
            try { ctx.close(); } catch (Exception e) { logger.trace("Matrix context close exception", e); }
        }
    }
}
