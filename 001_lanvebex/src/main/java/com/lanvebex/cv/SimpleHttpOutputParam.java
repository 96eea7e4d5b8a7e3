/*
 * Backs HttpOutputParam with a servlet response. The parent gets the response's output stream and
 * a JSON generator on it, while status, content type and encoding calls go straight to the
 * HttpServletResponse.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.exception.InvalidQueryException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * The format sets the content type when it writes the answer (every format is application/json),
 * through setContentType.
 */
public final class SimpleHttpOutputParam extends HttpOutputParam {
    final HttpServletResponse response;
    public SimpleHttpOutputParam(HttpInputParam inputParam, HttpServletResponse response) throws InvalidQueryException, IOException {
        // The raw stream and the generator are both taken from the response's output stream, so
        // JSON written through the generator ends up in the response body.
        super(response.getOutputStream(), jakarta.json.Json.createGenerator(response.getOutputStream()));
        this.response = response;
    }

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
    public void setCharacterEncoding(String encoding) {
        response.setCharacterEncoding(encoding);
    }
}
