// Stand-in for the maker's thumbnail-builder client: not the real product. Only what the code calls.
package com.lanvebex.thbbuilderclient.status;

public class ThumbnailRepStatus {
    /** Outcome of a processing job: OK, or KO when it failed. */
    public enum ProcStatus {
        OK, KO
    }
}
