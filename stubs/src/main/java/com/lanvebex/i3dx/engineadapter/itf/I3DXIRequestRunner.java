// Stand-in for the maker's request-adapter library: not the real product. Only what the servlets call.
package com.lanvebex.i3dx.engineadapter.itf;

public interface I3DXIRequestRunner {
    void execute() throws Exception;

    void cancel() throws Exception;
}
