// Stand-in for the maker's request-adapter library: not the real product. Only what the servlets call.
package com.lanvebex.i3dx.engineadapter.itf;

import com.lanvebex.i3dx.engineadapter.base.I3DXContext;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequest;
import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;

/** An engine builds one runner per request. */
public interface I3DXIEngine {
    I3DXIRequestRunner buildRequestRunner(I3DXContext context, I3DXRequest request, I3DXResponse response);

    boolean ping(I3DXContext context);
}
