package com.lanvebex.cv.query.navigate.order;

import com.lanvebex.cv.query.navigate.NavigateInformation;
import com.lanvebex.cv.query.navigate.NavigateParam.TMP;
import com.lanvebex.cv.query.navigate.NavigatePattern;
import com.lanvebex.cv.query.navigate.NavigateResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Repeats its step until the server returns nothing, collecting leaf results along the way. isDead
 * ignores iter.
 */
public class NavigateOrderRec extends NavigateOrder {
	public final NavigateInformation info;

	public NavigateOrderRec(Integer id, Integer iter, boolean isComplex, TMP tmp, NavigateInformation info) { 
		super(id, iter, isComplex, true, tmp);
		this.info = info;
	}
	
	protected List<String> getParentIds(NavigateResult nr) {
		return nr.immediateParentIds;
	}

	/**
	 * Find the parents of the results in "entries" in the collection "in", handle
	 * cycles if checkCycles is true and store visited objects in buffer if
	 * checkCycles is true, then return the parents.
	 * 
	 * @param entries     entries for which we want to find parents
	 * @param in          collection where we find the parents
	 * @param checkCycles is true if we also want to handle cycles
	 * @param buffer      previously visited children that caused a cycle (used only
	 *                    if checkCycles is true)
	 * @return a collection containing all parents of results in "entries"
	 */
	protected Set<NavigateResult> findParents(Map<String, NavigateResult> entries, Map<String, NavigateResult> in,
			boolean checkCycles, Set<String> buffer) {
			
		Set<NavigateResult> parentsRes = new HashSet<>();
		Set<NavigateResult> parentsResForEntry = new HashSet<>();

		Iterator<Map.Entry<String, NavigateResult>> iterator = entries.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Map.Entry<String,NavigateResult> entry = iterator.next();
			// The set is reused for each entry, so it is cleared first.
			parentsResForEntry.clear();
		
			for (String immediateParentKey : getParentIds(entry.getValue()))
				parentsResForEntry.add(in.get(immediateParentKey));
		
			parentsRes.addAll(parentsResForEntry);
			
			if (checkCycles) {
				for (NavigateResult nrp: parentsResForEntry) {
					// Children inherit the possible cycle origins of their parents.
					entry.getValue().potentialCycleOrigins.addAll(nrp.potentialCycleOrigins);
					
					// An entry is added to buffer the first time it is seen. When it is seen again
					// and its parent already lists it as an origin, it is treated as a cycle.
					if (buffer.contains(entry.getKey())) {
						if (nrp.potentialCycleOrigins.contains(entry.getKey())) {
							// Cycle found
							iterator.remove();
							info.warnings.put("cycle", "###Cycle found on physicalid "
									+ entry.getValue().id + ", rootIds " + entry.getValue().rootIds
									+ ". This result has been removed from the graph.");
							break;
						}
						else
							entry.getValue().potentialCycleOrigins.add(nrp.getKey());
					} 
					else
						buffer.add(entry.getKey());
				}
			}
		}

		return parentsRes;
	}

	/**
	 * Put results of the last step of the pattern to its curInput. In the case of
	 * recursion we also need to handle cycles.
	 */
	@Override
	public boolean updateInput(NavigatePattern pattern) {
		// Get new input map
		Map<String, NavigateResult> newInputMap = tmp.resultsAsMap.get(pattern.id);
		// Get old input map
		Map<String, NavigateResult> oldInputMap = tmp.curInputAsMap.get(pattern.id);
		// Get buffer with seen objects that caused cycle
		Set<String> cycleBuffer = tmp.currRecResultsSet.get(pattern.id);
		// Get buffer with recursion results
		Map<String, NavigateResult> rrm = tmp.recResultsAsMap.get(pattern.id);

		// Remove parents of all results nr from the input for current iteration
		Set<NavigateResult> parentsNRSet = findParents(newInputMap, oldInputMap, true, cycleBuffer);
		// Removing parents leaves only old results without children in this step, that is, leaves.
		for (NavigateResult parent : parentsNRSet) oldInputMap.remove(parent.getKey());

		// On the first call the old input is the starting set, and it is not counted as a
		// recursion result.
		if (nCalled > 0) {
			// Update recResults map
			for (NavigateResult nr : oldInputMap.values()) {
				if (rrm.containsKey(nr.getKey()))
					rrm.get(nr.getKey()).merge(nr);
				else
					rrm.put(nr.getKey(), nr);
			}
		}
		
		// Copy the input for the current iteration.
		Map<String, NavigateResult> copy = new HashMap<>(newInputMap);
		// A copy keeps the server result map separate from the working input.
		tmp.curInputAsMap.put(pattern.id, copy);

		// Recursion is done if the server returns nothing to the pattern
		if (copy.isEmpty()) {
			// Cycle origins are cleared, and both buffers are emptied, so this recursion's state
			// does not carry into later runs. The pattern is killed only when no leaves were
			// collected.
			dead = true;
			// Take results of the recursion buffer
			Map<String, NavigateResult> rCopy = new HashMap<>(rrm);
			// First clear potential cycle origins
			for (NavigateResult nr : rCopy.values()) nr.potentialCycleOrigins.clear();

			// Update input for results feeding the pattern with recursion results
			tmp.curInputAsMap.put(pattern.id, rCopy);

			// Clear buffers
			cycleBuffer.clear();
			rrm.clear();

			if (rCopy.isEmpty()) {
				// No recursion results
				pattern.kill();
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isDead() {
		return dead;
	}
}
