package com.lanvebex.cv.query.navigate.order;

import com.lanvebex.cv.query.navigate.NavigatePattern;
import com.lanvebex.cv.query.navigate.NavigatePrimitive;
import com.lanvebex.cv.query.navigate.NavigateResult;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateComplexOrderRec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Repeats the sub-order sequence until a step yields nothing or a pass reproduces its own input,
 * collecting leaf results along the way.
 */
class NavigateComplexOrderRec extends NavigateOrder implements IComplexOrder {
	
	public final List<NavigateOrder> simpleOrders;
	private int currentSimpleOrder;
	private Map<String, NavigateResult> recResults;
	//Map that will contain the results of the current step of the graph traversal
	//If after an iteration over a complex order, this map is identical to the input,
	//then there is a cycle, and we must exit.
	private Map<String, NavigateResult> inputOfCurrentStep;
	
	public NavigateComplexOrderRec(ParsedNavigateComplexOrderRec no) {
		super(no);
		simpleOrders = no.simpleOrders.stream()
			.map((o) -> NavigateOrder.buildOrder(o))
			.collect(Collectors.toList());
	}

	@Override
	public NavigatePrimitive getPrimitive() {
		return this.simpleOrders.get(currentSimpleOrder).getPrimitive();
	}
	
	@Override
	public List<NavigateOrder> getSimpleOrders() {
		return this.simpleOrders;
	}
	
	@Override
	public boolean isDead() {
		return this.dead;
	}
	
	@Override
    public void spawn() {
        super.spawn();
        this.recResults = new HashMap<>();
        this.inputOfCurrentStep = new HashMap<>();
        this.currentSimpleOrder = 0;
    }
    
    @Override
    public boolean tick(NavigatePattern pattern) {
    	final boolean subOrderStatus = simpleOrders.get(currentSimpleOrder).tick(pattern);
    	
    	// After the first tick of the first sub-order in a pass, each input's immediate parents
    	// become the pass-level parents used below.
    	if (currentSimpleOrder == 0 && simpleOrders.get(currentSimpleOrder).nCalled==1) { //initializes this parent ids
    		for (final NavigateResult res: pattern.curInputAsMap.values()) {
    			res.complexOrderParentIds = res.immediateParentIds;
    		}
    	}
		if (!subOrderStatus) {
			//we are not at the end of this inner traversal:
			return false;
		}
    	//else: subOrderStatus is true, we are at the end of this inner traversal
    	final boolean currentStepIsEmpty = pattern.isDead();
    	
    	if (!currentStepIsEmpty) {
    		currentSimpleOrder++;
			//we are not at the end of this complex traversal iteration:
			if (currentSimpleOrder < simpleOrders.size()) {
				return false;
			}
    		//else: subOrderStatus is true, we can check for cycle:
    		if (pattern.curInputAsMap.equals(this.inputOfCurrentStep)) {
    			pno.info.warnings.put("cycle", 
    					"###Cycle found in the navigation instructions. Pattern was aborted. We do not guarantee the results.");
    			pattern.curInputAsMap.putAll(recResults);
    			//killing the pattern. We're putting the recresult as the curinput:
    			pattern.kill();
    			return true;
    		}
    	}
    	
    	nCalled++;
    	
    	// From the second pass on, previous-pass inputs that parented a current result are
    	// removed; the rest led nowhere and are kept. Example: input {A,B}, results all from A, so
    	// B is appended.
    	if (this.nCalled > DEFAULT_ITER) {
    		for (NavigateResult res : pattern.curInputAsMap.values()) {
    			inputOfCurrentStep.keySet().removeAll(res.complexOrderParentIds);
    		}
    		NavigateResult.appendTo(inputOfCurrentStep.values(), recResults);//append the inputofCurrentStep 
    	}
    	// If results were collected, revive the pattern with them as its input; otherwise it stays
    	// dead.
    	if (currentStepIsEmpty) {
    		if (!recResults.isEmpty()) {
    			pattern.unkill();
				this.dead = true;
				//we have to put the recresult into the pattern:
				pattern.curInputAsMap = new HashMap<String, NavigateResult>(recResults);
    			return true;
    		}
    		//final pattern status will be dead, because dead value not modified:
			return true;
    	}
    	//else :
    	this.inputOfCurrentStep = new HashMap<String, NavigateResult>(pattern.curInputAsMap);
    	//spawn current level (sub nodes) and continue:
    	for (final NavigateOrder so : this.simpleOrders) {
    		so.spawn();
    	}
    	currentSimpleOrder = 0;
    	return false;
    }
	
}
