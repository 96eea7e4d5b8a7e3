// Stand-in for the maker's licensing client: not the real product. It always refuses: licence
// checks stay in force.
package com.lanvebex.licensing.wa;

import java.util.List;

public final class WALicenser {
    private WALicenser() {
    }

    /** Lists the tenant's tokens among the names asked for: none, whatever is asked. */
    public static WALicenseList listTokens(String tenant, String[] names, Object options) {
        return new WALicenseList(List.of());
    }
}
