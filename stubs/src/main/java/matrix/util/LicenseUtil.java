// Stand-in for the PLM licence check: not the real product. It refuses every product: the licence
// checks of the program stay in force.
package matrix.util;

import java.util.Arrays;

import matrix.db.Context;

public final class LicenseUtil {

    private LicenseUtil() {
    }

    /** One "false" per product asked for: no user holds any product licence here. */
    public static String[] validateProducts(Context context, String[] products) {
        String[] out = new String[products.length];
        Arrays.fill(out, "false");
        return out;
    }
}
