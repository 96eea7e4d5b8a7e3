/*
 * Runs a fixed sequence of sub-orders as one navigation order, repeating the whole sequence
 * pno.iter times. tick forwards to the current sub-order and advances only when it reports
 * completion, and getPrimitive answers with the current sub-order's primitive.
 */
package com.lanvebex.cv.query.navigate.order;

import com.lanvebex.cv.query.navigate.NavigatePattern;
import com.lanvebex.cv.query.navigate.NavigatePrimitive;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateComplexOrder;

import java.util.List;
import java.util.stream.Collectors;

class NavigateComplexOrder extends NavigateOrder implements IComplexOrder {

	final public List<NavigateOrder> simpleOrders;
	private int currentSimpleOrder;

	NavigateComplexOrder(ParsedNavigateComplexOrder pno) {
		super(pno);
		simpleOrders = pno.simpleOrders.stream()
				.map((o) -> NavigateOrder.buildOrder(o))
				.collect(Collectors.toList());
	}
	
    @Override
    public void spawn() {
        super.spawn();
        currentSimpleOrder = 0;
    }
    
    @Override
	public List<NavigateOrder> getSimpleOrders() {
		return simpleOrders;
	}

	@Override
	public NavigatePrimitive getPrimitive() {
		return this.simpleOrders.get(currentSimpleOrder).getPrimitive();
	}

	@Override
	public boolean isDead() {
		return dead || nCalled.equals(pno.iter);
	}

	@Override
	public boolean tick(NavigatePattern pattern) {
		// With iter=2 and two sub-orders, the second pass ends with nCalled=2, so isDead holds and
		// true is returned; after the first pass every sub-order is respawned and the cursor
		// returns to zero.
		if(!simpleOrders.get(currentSimpleOrder).tick(pattern)) {
			return false;
		}
		currentSimpleOrder++;
		if (currentSimpleOrder<simpleOrders.size()) {
			return false;
		}
		nCalled++;
		if (isDead()) {
			return true;
		}
		for (NavigateOrder order : simpleOrders) {
			order.spawn();
		}
		currentSimpleOrder = 0;
		return false;
	}

}
