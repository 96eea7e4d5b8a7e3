// Stand-in for the PLM file service: not the real product. Extra settings of the file service.
package com.matrixone.fcs.common;

import java.util.Locale;

import stubs.plm.Settings;

public final class FcsSecurity {

    private FcsSecurity() {
    }

    /** The setting stubs.fcs.NAME (lower case), e.g. stubs.fcs.cluster; null when unset. */
    public static String getExtra(String name) {
        return Settings.get("stubs.fcs." + name.toLowerCase(Locale.ROOT), null);
    }
}
