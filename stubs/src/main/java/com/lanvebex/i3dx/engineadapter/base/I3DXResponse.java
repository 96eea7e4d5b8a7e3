// Stand-in for the maker's request-adapter library: not the real product. Only what the servlets call.
package com.lanvebex.i3dx.engineadapter.base;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/** The answer a runner writes: return code, headers, and the body written to this stream. */
public class I3DXResponse extends OutputStream {
    private final I3DXArgs header = new I3DXArgs();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int returnCode = 200;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public I3DXArgs getHeader() {
        return header;
    }

    @Override
    public void write(int b) {
        body.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        body.write(b, off, len);
    }

    byte[] body() {
        return body.toByteArray();
    }
}
