package com.lanvebex.cv.query.navigate;

/**
 * Names of the request-wide navigate flags, as they appear in the "flags" list of a request.
 */
public final class NavigatePatternedNavigatePath {

    public enum Flag {
        countsOnly
    }
}
