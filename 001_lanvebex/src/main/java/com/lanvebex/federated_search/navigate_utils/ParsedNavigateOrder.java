package com.lanvebex.federated_search.navigate_utils;

import com.lanvebex.cv.query.navigate.NavigateInformation;

/**
 * One entry of a pattern's order list. iter is the number of runs, -1 for a recursive order (the
 * ...Rec classes), null to run until a step finds nothing. info is the request's, for warnings.
 */
public abstract class ParsedNavigateOrder {
    public final Integer iter;
    public final boolean isComplex;
    public final NavigateInformation info;

    protected ParsedNavigateOrder(Integer iter, boolean isComplex, NavigateInformation info) {
        this.iter = iter;
        this.isComplex = isComplex;
        this.info = info;
    }

    /** The primitive run last by this order. */
    public abstract ParsedNavigatePrimitive getLastPrimitive();
}
