/*
 * Wraps a single primitive as an order by passing isComplex as false. getLastPrimitive returns the
 * wrapped primitive itself, so a complex order that ends with this order reports it as its last
 * step.
 */
package com.lanvebex.federated_search.navigate_utils;

import com.lanvebex.cv.query.navigate.NavigateInformation;

/** Runs one primitive. */
public class ParsedNavigatePrimitiveOrder extends ParsedNavigateOrder {
    public final ParsedNavigatePrimitive primitive;

    public ParsedNavigatePrimitiveOrder(ParsedNavigatePrimitive primitive, Integer iter, NavigateInformation info) {
        super(iter, false, info);
        this.primitive = primitive;
    }

    @Override
    public ParsedNavigatePrimitive getLastPrimitive() {
        return primitive;
    }
}
