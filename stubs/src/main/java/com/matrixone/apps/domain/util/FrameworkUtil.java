// Stand-in for the PLM web framework: not the real product. Symbolic names of the sample world's
// types.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

import stubs.plm.PlmWorld;

public final class FrameworkUtil {

    private FrameworkUtil() {
    }

    /**
     * The symbolic name ("type_" and the name without blanks) of a type of the sample world; ""
     * for an unknown type. Only admin kind "type" is known here.
     */
    public static String getAliasForAdmin(Context context, String adminType, String name, boolean cache)
            throws FrameworkException {
        if (!"type".equals(adminType)) {
            throw new FrameworkException("Unknown admin type: " + adminType);
        }
        boolean known = PlmWorld.section("types").stream().anyMatch(t -> t.asJsonObject().getString("name").equals(name))
                || PlmWorld.world().objects.stream().anyMatch(o -> o.type.equals(name));
        return known ? "type_" + name.replace(" ", "") : "";
    }
}
