// Stand-in for the maker's licensing client: not the real product. It grants nothing.
package com.lanvebex.licensing.wa;

import java.util.List;

public final class WALicenseList {
    private final List<WALicData> licenses;

    WALicenseList(List<WALicData> licenses) {
        this.licenses = licenses;
    }

    public List<WALicData> getLicenses() {
        return licenses;
    }
}
