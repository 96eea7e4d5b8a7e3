// Stand-in for the maker's request-adapter library: not the real product. Only what the servlets call.
package com.lanvebex.i3dx.engineadapter.base;

import matrix.db.Context;

/** The signed-in user's PLM context for one request. */
public class I3DXContext {
    private final Context m1Context;

    I3DXContext(Context m1Context) {
        this.m1Context = m1Context;
    }

    public Context getM1Context() {
        return m1Context;
    }
}
