// Stand-in for the maker's thumbnail-builder client: not the real product. Only what the code calls.
package com.lanvebex.thbbuilderclient.status;

/** What a conversion of a representation produces. */
public enum ConvertActions {
    OCTREE, TWODTHB
}
