// Stand-in for the maker's knowledge (units) interfaces: not the real product. A small unit table.
package com.lanvebex.knowledge_itfs;

import java.util.Map;

public final class KweInterfacesServices {

    /** Symbol -> {size of one unit in MKS, offset}: value = mks / size - offset. */
    private static final Map<String, double[]> UNITS = Map.ofEntries(
            Map.entry("m", new double[] {1, 0}), Map.entry("mm", new double[] {1e-3, 0}),
            Map.entry("cm", new double[] {1e-2, 0}), Map.entry("km", new double[] {1e3, 0}),
            Map.entry("in", new double[] {0.0254, 0}), Map.entry("ft", new double[] {0.3048, 0}),
            Map.entry("m2", new double[] {1, 0}), Map.entry("mm2", new double[] {1e-6, 0}),
            Map.entry("m3", new double[] {1, 0}), Map.entry("mm3", new double[] {1e-9, 0}),
            Map.entry("l", new double[] {1e-3, 0}),
            Map.entry("kg", new double[] {1, 0}), Map.entry("g", new double[] {1e-3, 0}),
            Map.entry("t", new double[] {1e3, 0}), Map.entry("lb", new double[] {0.45359237, 0}),
            Map.entry("s", new double[] {1, 0}), Map.entry("min", new double[] {60, 0}),
            Map.entry("h", new double[] {3600, 0}),
            Map.entry("K", new double[] {1, 0}), Map.entry("degC", new double[] {1, 273.15}),
            Map.entry("rad", new double[] {1, 0}), Map.entry("deg", new double[] {Math.PI / 180, 0}),
            Map.entry("N", new double[] {1, 0}), Map.entry("Pa", new double[] {1, 0}),
            Map.entry("MPa", new double[] {1e6, 0}));

    private static final IKweDictionary DICTIONARY = (context, symbol) -> {
        double[] u = UNITS.get(symbol);
        return u == null ? null : mks -> mks / u[0] - u[1];
    };

    private KweInterfacesServices() {
    }

    public static IKweDictionary getKweDictionary() {
        return DICTIONARY;
    }
}
