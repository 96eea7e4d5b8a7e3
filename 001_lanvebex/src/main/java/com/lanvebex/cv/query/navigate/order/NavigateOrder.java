/*
 * Base of the navigation orders: holds the parsed order, a completion counter and a dead flag, and
 * builds the matching subclass from parsed data. buildOrder picks one of four classes from the
 * complex flag and whether iter is -1, and the constructor calls spawn so each order starts with
 * nCalled at zero and not dead.
 */
package com.lanvebex.cv.query.navigate.order;

import com.lanvebex.cv.query.navigate.NavigatePrimitive;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateComplexOrder;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateComplexOrderRec;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateOrder;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigatePrimitiveOrder;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigatePrimitiveOrderRec;

public abstract class NavigateOrder implements INavigateOrder {
	
	/** Use getter or .pno.iter instead. TO REMOVE */
	@Deprecated public static final int iter =0;
	/** use instanceof. TO REMOVE */
	@Deprecated public static final boolean isComplex = false;
	
	protected static final int DEFAULT_ITER = 1;
	
	protected Integer nCalled;
	/**set to true once this order has finished*/
	protected boolean dead;

	public final ParsedNavigateOrder pno;
	
	public static NavigateOrder buildOrder(ParsedNavigateOrder no) {
		// Only iter equal to -1 selects the recursive variants; a null iter does not.
		final boolean isRec = (no.iter != null && no.iter.equals(-1));
		if (no.isComplex) {
			return isRec ? new NavigateComplexOrderRec((ParsedNavigateComplexOrderRec) no) :
				new NavigateComplexOrder((ParsedNavigateComplexOrder) no);
		} 
		return isRec ? new NavigatePrimitiveOrderRec((ParsedNavigatePrimitiveOrderRec) no) :
			new NavigatePrimitiveOrder((ParsedNavigatePrimitiveOrder) no);
	}
	
	NavigateOrder(ParsedNavigateOrder no) {
		pno=no;
		// spawn is overridable, so a subclass override runs here before that subclass's own fields
		// are assigned.
		this.spawn();
	}
    
	
	@Override
	public void spawn() {
		dead = false;
		nCalled = 0;
	}
	
	public abstract  NavigatePrimitive getPrimitive();
	
	public int getNCalled() {
		return nCalled;
	}
}
