/*
 * A recursive complex order: the constructor fixes iter at -1 and passes the sub-orders and
 * request info to its parent unchanged.
 */
package com.lanvebex.federated_search.navigate_utils;

import com.lanvebex.cv.query.navigate.NavigateInformation;

import java.util.List;

/** Runs a sequence of orders recursively (iter -1). */
public class ParsedNavigateComplexOrderRec extends ParsedNavigateComplexOrder {

    public ParsedNavigateComplexOrderRec(List<ParsedNavigateOrder> simpleOrders, NavigateInformation info) {
        super(simpleOrders, -1, info);
    }
}
