package com.lanvebex.federated_search.navigate_utils;

import com.lanvebex.cv.query.navigate.NavigateInformation;

import java.util.List;

/** Runs a sequence of orders (which may be complex themselves) as one unit. */
public class ParsedNavigateComplexOrder extends ParsedNavigateOrder {
    public final List<ParsedNavigateOrder> simpleOrders;

    public ParsedNavigateComplexOrder(List<ParsedNavigateOrder> simpleOrders, Integer iter, NavigateInformation info) {
        super(iter, true, info);
        this.simpleOrders = simpleOrders;
    }

    @Override
    public ParsedNavigatePrimitive getLastPrimitive() {
        return simpleOrders.get(simpleOrders.size() - 1).getLastPrimitive();
    }
}
