/*
 * Repeats a primitive step until it yields no results, collecting in pattern.recResultsAsMap the
 * inputs that produced no children. Each tick links results to their parents in curInputAsMap,
 * drops results that loop back onto themselves, and feeds the remaining results as the next input;
 * when none remain, the collected results become the input and the shared recursion state on the
 * pattern is cleared.
 */
package com.lanvebex.cv.query.navigate.order;

import com.lanvebex.cv.query.navigate.NavigatePattern;
import com.lanvebex.cv.query.navigate.NavigatePrimitive;
import com.lanvebex.cv.query.navigate.NavigateResult;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigatePrimitiveOrderRec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class NavigatePrimitiveOrderRec extends NavigateOrder {
	
	private final NavigatePrimitive primitive;

	public NavigatePrimitiveOrderRec(ParsedNavigatePrimitiveOrderRec no) {
		super(no);
		this.primitive = NavigatePrimitive.fromParsed(no.primitive);
	}

	@Override
	public NavigatePrimitive getPrimitive() {
		return this.primitive;
	}

	@Override
	public boolean isDead() {
		return this.dead;
	}
	
	@Override
	public boolean tick(NavigatePattern pattern) {
		final Set<String> results_toRemove = new HashSet<>();
		final Set<NavigateResult> temp = new HashSet<>();
		final Iterator<Map.Entry<String, NavigateResult>> itRes = 
				pattern.resultsAsMap.entrySet().iterator();
		while (itRes.hasNext()) {
			final Map.Entry<String, NavigateResult> result = itRes.next();
			temp.clear();
			boolean hasCycle = false;
			//First, gather all the parent NavigateResults from the inputs
			for(final String resId : result.getValue().immediateParentIds) {
				final NavigateResult resParent = pattern.curInputAsMap.get(resId);
				temp.add(resParent);
				// A parent that produced a result is removed from the input, so only inputs with
				// no children remain to be collected.
				results_toRemove.add(resParent.getKey());
			}			
			//Then, we do something for each parent
			for(final NavigateResult resPossible : temp) {
				// Origins flow from parent to child; a key already seen in this recursion is a
				// cycle only if the parent already lists it as an origin, otherwise the parent is
				// recorded and the next parent checked.
				result.getValue().potentialCycleOrigins.addAll(resPossible.potentialCycleOrigins);
				if (!pattern.currRecResultsSet.add(result.getKey())) {					
					if (!resPossible.potentialCycleOrigins.contains(result.getKey())) {
						result.getValue().potentialCycleOrigins.add(resPossible.getKey());
						continue;
					}
					hasCycle = true;
					break;
				}
			}
			if (hasCycle) {
				String warningText = "###Cycle found on physicalid " + result.getValue().id + ", rootIds "+result.getValue().rootIds+
			                  ". This result has been removed from the graph.";
				// Removing through the iterator keeps the loop over resultsAsMap valid.
				itRes.remove();
				pno.info.warnings.put("cycle", warningText);
			}
		}
		pattern.curInputAsMap.keySet().removeAll(results_toRemove);
		// Leftover inputs of the first tick, when nCalled is 0, are not collected.
		if (this.nCalled>0) {
			NavigateResult.appendTo(pattern.curInputAsMap.values(), pattern.recResultsAsMap);
		}
		pattern.curInputAsMap = new HashMap<String, NavigateResult>(pattern.resultsAsMap);
		//if this is empty, we complete the rec results:
		if (pattern.curInputAsMap.isEmpty()){
			this.dead = true;
			//we have to put the recresult into the pattern:
			pattern.curInputAsMap = new HashMap<String, NavigateResult>(pattern.recResultsAsMap);
			// Clears the pattern-wide recursion state and origins so a later recursion starts
			// fresh.
			pattern.currRecResultsSet.clear();
			pattern.recResultsAsMap.clear();
			//at the END, we must reset the cycle finder's cursors
			for (final NavigateResult res : pattern.curInputAsMap.values()) {
				res.potentialCycleOrigins.clear();
			}
			if (pattern.curInputAsMap.isEmpty()){
				pattern.kill();
				return true;
			}
		}
		nCalled++;
		return isDead();
	}
}
