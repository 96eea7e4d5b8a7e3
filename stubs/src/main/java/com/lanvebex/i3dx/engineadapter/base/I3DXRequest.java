// Stand-in for the maker's request-adapter library: not the real product. Only what the servlets call.
package com.lanvebex.i3dx.engineadapter.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The HTTP request read once: its parameters, its headers, and its body as this stream. */
public class I3DXRequest extends InputStream {
    private final I3DXArgs args;
    private final I3DXArgs header;
    private final ByteArrayInputStream body;

    I3DXRequest(I3DXArgs args, I3DXArgs header, byte[] body) {
        this.args = args;
        this.header = header;
        this.body = new ByteArrayInputStream(body);
    }

    public I3DXArgs getArgs() {
        return args;
    }

    public I3DXArgs getHeader() {
        return header;
    }

    @Override
    public int read() {
        return body.read();
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return body.read(b, off, len);
    }

    @Override
    public int available() {
        return body.available();
    }
}
