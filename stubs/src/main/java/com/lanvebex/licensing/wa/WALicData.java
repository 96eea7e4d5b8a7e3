// Stand-in for the maker's licensing client: not the real product. It grants nothing.
package com.lanvebex.licensing.wa;

/** One licence token and its quantity. The stand-in never hands one out. */
public final class WALicData {
    private final String licenseName;
    private final int licenseQuantity;

    private WALicData(String licenseName, int licenseQuantity) {
        this.licenseName = licenseName;
        this.licenseQuantity = licenseQuantity;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public int getLicenseQuantity() {
        return licenseQuantity;
    }
}
