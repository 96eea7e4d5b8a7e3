/*
 * Exposes the ordered sub-orders that a composite navigation order runs.
 */
package com.lanvebex.cv.query.navigate.order;

import java.util.List;

public interface IComplexOrder {
	public List<NavigateOrder> getSimpleOrders();
}
