/*
 * Recursive form of a one-primitive order: the constructor fixes iter at -1, so the caller gives
 * no run count.
 */
package com.lanvebex.federated_search.navigate_utils;

import com.lanvebex.cv.query.navigate.NavigateInformation;

/** Runs one primitive recursively (iter -1). */
public class ParsedNavigatePrimitiveOrderRec extends ParsedNavigatePrimitiveOrder {

    public ParsedNavigatePrimitiveOrderRec(ParsedNavigatePrimitive primitive, NavigateInformation info) {
        super(primitive, -1, info);
    }
}
