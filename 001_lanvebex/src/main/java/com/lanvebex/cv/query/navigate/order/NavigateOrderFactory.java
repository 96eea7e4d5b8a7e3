/*
 * Builds one of four NavigateOrder kinds from whether the order is complex and whether it is
 * recursive; only the recursive kinds also receive in.out.info.
 */
package com.lanvebex.cv.query.navigate.order;

import com.lanvebex.cv.query.navigate.NavigateParam;

public class NavigateOrderFactory {
	
	public static NavigateOrder buildOrder(Integer id, Integer iter, boolean isComplex, NavigateParam in) {
		// An iter of -1 marks recursion, so null gives a non-recursive order.
		boolean isRec = iter != null && iter.equals(-1);
		
		if (isComplex) {
			if (isRec) return new NavigateComplexOrderRec(id, iter, in.tmp, in.out.info);
			else return new NavigateComplexOrder(id, iter, in.tmp);
		} else {
			if (isRec) return new NavigateOrderRec(id, iter, false, in.tmp, in.out.info); 
			else return new NavigateOrder(id, iter, false, false, in.tmp);
		}
	}
}
