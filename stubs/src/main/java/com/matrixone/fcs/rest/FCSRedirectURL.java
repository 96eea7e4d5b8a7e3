// Stand-in for the PLM file service: not the real product. Redirect URLs on the base URL of the
// setting stubs.files.url.
package com.matrixone.fcs.rest;

import matrix.db.Context;

import stubs.plm.FileUrls;
import stubs.plm.PlmWorld;

public final class FCSRedirectURL {

    private FCSRedirectURL() {
    }

    /**
     * BASE/redirect?boid=ID&format=FORMAT&file=NAME; null when the object is not one the
     * context's user may read. All blank gives the bare URL ending in the parameters.
     */
    public static String getURL(Context context, String boid, String format, String fileName) {
        if (!boid.isEmpty() && !PlmWorld.readable(context, boid)) {
            return null;
        }
        return FileUrls.url("redirect") + "?boid=" + FileUrls.enc(boid) + "&format=" + FileUrls.enc(format)
                + "&file=" + FileUrls.enc(fileName);
    }
}
