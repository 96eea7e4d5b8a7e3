// Stand-in for the maker's request-adapter library: not the real product. Only what the servlets call.
package com.lanvebex.i3dx.engineadapter.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Named values in arrival order: request parameters, request headers or response headers. */
public class I3DXArgs {
    private final Map<String, List<String>> list = new LinkedHashMap<>();

    public Map<String, List<String>> getList() {
        return list;
    }

    public void add(String name, String value) {
        list.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
}
