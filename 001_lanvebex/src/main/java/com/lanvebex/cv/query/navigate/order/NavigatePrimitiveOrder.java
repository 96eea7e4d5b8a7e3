/*
 * Runs one primitive step pno.iter times, turning each step's results into the next step's input.
 */
package com.lanvebex.cv.query.navigate.order;

import com.lanvebex.cv.query.navigate.NavigatePattern;
import com.lanvebex.cv.query.navigate.NavigatePrimitive;
import com.lanvebex.cv.query.navigate.NavigateResult;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigatePrimitiveOrder;

import java.util.HashMap;
import java.util.Map;

public class NavigatePrimitiveOrder extends NavigateOrder {
	
	private final NavigatePrimitive primitive;

	NavigatePrimitiveOrder(ParsedNavigatePrimitiveOrder no) {
		super(no);
		primitive = NavigatePrimitive.fromParsed(no.primitive);
	}
	
	@Override
	public NavigatePrimitive getPrimitive() {
		return primitive;
	}

	@Override 
	public boolean isDead() {
		return dead || nCalled.equals(pno.iter);
	}

	@Override
	public boolean tick(NavigatePattern pattern) {
		final Map<String, NavigateResult> rMap = pattern.resultsAsMap;
		// Copies the map so the input stays fixed while resultsAsMap changes.
		pattern.curInputAsMap = new HashMap<String, NavigateResult>(rMap);
		if (pattern.curInputAsMap.isEmpty()) {
			// No results ends the order and kills the pattern without counting the tick.
			pattern.kill();
			return true;
		}
		nCalled++;
		// With iter=3, the third non-empty tick returns true.
		return isDead();	
	}

}
