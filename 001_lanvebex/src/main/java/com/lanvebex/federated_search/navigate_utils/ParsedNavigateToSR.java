package com.lanvebex.federated_search.navigate_utils;

import com.lanvebex.cv.query.navigate.NavigateConstants;

/** From owners to the first or last element of their semantic relations, or to the whole path. */
public class ParsedNavigateToSR extends ParsedNavigatePrimitiveSR {
    public final String mode;

    public ParsedNavigateToSR(String name, ParsedNavigateFilter filter, String type, String mode) {
        super(name, filter, type);
        this.mode = mode;
    }

    @Override
    public boolean isReturnLink() {
        return NavigateConstants.NAV_TO_SR_MODE_PATH.equals(mode);
    }
}
