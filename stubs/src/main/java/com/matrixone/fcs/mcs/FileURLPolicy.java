// Stand-in for the PLM file service client: not the real product. How long file URLs stay valid.
package com.matrixone.fcs.mcs;

public class FileURLPolicy {
    /** Expiry date in ms since the epoch; 0 for none. */
    long expiry;
}
