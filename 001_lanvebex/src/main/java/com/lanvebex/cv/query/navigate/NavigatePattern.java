/*
 * Drives patterns that each step through an ordered list of orders, where the current order
 * supplies the primitive used for queries and hit handling. The static methods run one round
 * across all patterns: gather the metas to request, build query parts tagged with a per-pattern
 * bit, decode the "pattern" meta on returned hits, optionally post-filter those hits by the types
 * of the object at their far end, turn accepted hits into results, then tick the orders and report
 * the patterns that died. Per-pattern state lives in currentOrder, the dead flag, curInputAsMap
 * (inputs for the next query) and resultsAsMap (accumulated results).
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.query.navigate.order.NavigateOrder;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigatePattern;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigatePrimitive;
import com.lanvebex.federated_search.navigate_utils.PatternFlags;
import com.lanvebex.misc.CloudViewName;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A sequence of half hop : a to b + b to c + c to d ...
 */
public class NavigatePattern {
	/** The current order index */
	private int currentOrder;

	/** Dead flag */
	private boolean dead;

	/** Ordered list of orders */
	private final List<NavigateOrder> orders;

	/**
	 * The parsed pattern supplies the id used as a map key, nr (the bit used in query tags), the
	 * flags and the orders.
	 */
	public final ParsedNavigatePattern pnp;

	/** current recursion results per pattern */
	public Map<String, NavigateResult> recResultsAsMap = new HashMap<>();

	/** current inputs per pattern */
	public Map<String, NavigateResult> curInputAsMap = new HashMap<>();

	/** results per pattern */
	public Map<String, NavigateResult> resultsAsMap = new HashMap<>();

	/** Current set of recursion results */
	public Set<String> currRecResultsSet = new HashSet<>();

	@Deprecated
	public final static String id = null;

	/**
	 * Pattern Constructor
	 *
	 * @param pnp
	 *            the parsed navigate pattern
	 */
	public NavigatePattern(ParsedNavigatePattern pnp) {
		this.pnp = pnp;
		this.currentOrder = 0;
		// Navigation starts at the first order; prepareNextQueries advances the index whenever
		// that order's tick returns true.
		this.orders = this.pnp.orders.stream().map(NavigateOrder::buildOrder).collect(Collectors.toList());
	}

	/** Return the metas queried by all the patterns */
	public static Collection<String> retrieveMetas(List<NavigatePattern> patterns) {
		Set<String> resultSet = new HashSet<>();
		for (NavigatePattern pattern : patterns) {
			pattern.retrieveMetaList(resultSet);
		}
		return resultSet;
	}

	/**
	 * A dead pattern contributes no metas; live ones add theirs into the shared collection, where
	 * a set removes duplicates.
	 */
	private <COL extends Collection<String>> COL retrieveMetaList(COL resultCollection) {
		if (!this.isDead()) {
			this.getCurrentPrimitive().getMetaList(resultCollection);
		}
		return resultCollection;
	}

	/**
	 * Sorts the given list in place, optionally skips to a paginated start, then keeps at most
	 * 5000 entries and records where the next page begins. Example: 12000 inputs with no
	 * pagination flag keep items 0–4999 and record start 5000. On a later call where pagination
	 * applies with start 5000, items 5000–9999 are kept and start 10000 is recorded.
	 */
	private static <T extends Comparable<? super T>> List<T> handlePagination(List<T> collection, NavigatePattern pattern, NavigateParam param,
			boolean postFilter) {
		Collections.sort(collection);
		int curOrder = pattern.currentOrder;
		int curCall = pattern.getCurrentOrder().getNCalled();

		int start = 0;
		PatternFlags.Pagigation pagination = param.in.pnp.patternFlags.get(pattern.pnp.id).pagigation;
		// Pagination is matched on the current order index, that order's call count, and whether
		// this is the post-filter pass, so a start value recorded for one step is not applied to
		// another.
		if (pagination != null && pagination.applies(curOrder, curCall, postFilter)) {
			start = pagination.start;
			// subList returns a view of the sorted list; the start must not exceed the list size,
			// or subList throws IndexOutOfBoundsException.
			collection = collection.subList(start, collection.size());
		}
		// At most 5000 results are kept per call; the next start is recorded for the following page
		if (collection.size() > 5000) {
			NavigateLoggers.PATTERN.warn("Current pattern {} has {} results, will only proceed with first {}.", pattern.pnp.id,
					collection.size(), 5000);
			collection = collection.subList(0, 5000);
			// Next starts accumulate in a per-pattern list, with one entry for each truncated
			// call.
			if (!param.out.info.patternNextStarts.containsKey(pattern.pnp.id)) {
				param.out.info.patternNextStarts.put(pattern.pnp.id, new ArrayList<>());
			}
			param.out.info.patternNextStarts
					.get(pattern.pnp.id)
					.add(PatternFlags.Pagigation.toStr(curOrder, curCall, start + 5000, postFilter));
		}
		return collection;
	}

	/**
	 * Build the navigate queries. For each pattern, prepare its next query, then
	 * return the unions.
	 */
	public static List<String> buildNextQueries(List<NavigatePattern> currPatterns, NavigateParam param) throws InvalidQueryException {
		List<String> queriesParts = new ArrayList<>();
		List<String> currInputs;
		for (NavigatePattern pattern : currPatterns) {
			if (!pattern.isDead()) {
				// The keys are copied into a new list so that sorting and slicing never touch
				// curInputAsMap.
				currInputs = new ArrayList<>(pattern.curInputAsMap.keySet());
				currInputs = handlePagination(currInputs, pattern, param, false);
				// If the primitive returns null, insertQueryInto adds nothing, so the pattern has
				// no part this round.
				pattern.insertQueryInto(queriesParts, pattern.getCurrentPrimitive().buildQuery(currInputs));
			}
		}
		return queriesParts;
	}

	public static Collection<String> retrievePostFilterMetas(Collection<NavigatePattern> patterns) {
		Set<String> resultSet = new HashSet<>();
		for (NavigatePattern pattern : patterns) {
			pattern.retrievePostFilterMetaList(resultSet);
		}
		return resultSet;
	}

	private <COL extends Collection<String>> COL retrievePostFilterMetaList(COL resultCollection) {
		if (!this.isDead()) {
			this.getCurrentPrimitive().getPostFilterMetaList(resultCollection);
		}
		return resultCollection;
	}

	/** Build the post filter queries needed to post filter hits, 1 per primitive */
	public static List<String> buildPostFilterQueries(NavigateParam param, Map<NavigatePattern, List<ExtendedHit>> hitsToPostFilter) {
		List<String> queriesParts = new ArrayList<>();
		List<ExtendedHit> hits;
		for (NavigatePattern patt : param.in.patterns) {
			// Looping over param.in.patterns rather than the map keys makes the order of the parts
			// follow the pattern list; patterns with no hits to filter produce no part.
			if (hitsToPostFilter.containsKey(patt)) {
				hits = hitsToPostFilter.get(patt);
				hits = handlePagination(hits, patt, param, true);
				patt.insertQueryInto(queriesParts, patt.getCurrentPrimitive().buildPostFilterQuery(hits));
			}
		}
		return queriesParts;
	}

	private boolean insertQueryInto(List<String> queriesParts, String queryContent) {
		if (queryContent != null) {
			// Each part is tagged with the single bit 2^nr, for example nr 3 gives {pattern=8};
			// getMatchingPatterns decodes this bitmask from the "pattern" meta.
			queriesParts.add("(" + queryContent + ")" + "{" + "pattern" + "="
					+ Math.round(Math.pow(2, this.pnp.nr)) + "}");
			return true;
		}
		return false;
	}

	/**
	 * Each hit that some matching pattern must post-filter is replaced in the answer's own hit
	 * list by one ExtendedHit, created once even when several patterns need it. That same wrapper
	 * is grouped under every such pattern, so type information is attached to the object that
	 * stays in the answer.
	 */
	public static Map<NavigatePattern, List<ExtendedHit>> getHitsToPostFilter(List<NavigatePattern> patterns, SearchAnswer ans) {
		List<ExtendedHit> matchingHits;
		List<NavigatePattern> matchingPatterns;
		Map<NavigatePattern, List<ExtendedHit>> hitsToPostFilter = new HashMap<NavigatePattern, List<ExtendedHit>>();
		ListIterator<Hit> it = ans.getHits().listIterator();
		ExtendedHit curHit;
		while (it.hasNext()) {
			Hit h = it.next();
			curHit = null;
			matchingPatterns = getMatchingPatterns(h, patterns);
			for (NavigatePattern p : matchingPatterns) {
				if (p.mustPostFilter()) {
					if (curHit == null) {
						curHit = new ExtendedHit(h);
						it.set(curHit);
					}
					matchingHits = hitsToPostFilter.get(p);
					if (matchingHits == null) {
						hitsToPostFilter.put(p, matchingHits = new ArrayList<ExtendedHit>());
					}
					matchingHits.add(curHit);
				}
			}
		}
		return hitsToPostFilter;
	}

	/**
	 * First indexes the post-filter answer by physicalid, mapping each id to its flattened
	 * taxonomies and its matching patterns. Then, for each hit awaiting filtering, it looks up the
	 * object at the hit's far end. Types are stored in additionalInfo only if that object was
	 * returned for the same pattern; hits left without an entry are skipped later by addYesHit.
	 */
	public static void postFilterHits(List<NavigatePattern> patterns, Map<NavigatePattern, List<ExtendedHit>> hitsToPostFilter, Iterator<Hit> postFilteredHits) {
		Map<String, List<String>> types = new HashMap<>();
		Map<String, List<NavigatePattern>> patternsMap = new HashMap<>();
		while (postFilteredHits.hasNext()) {
			Hit h = postFilteredHits.next();
			String physicalId = h.getMeta("physicalid").getStringValue();
			List<NavigatePattern> matchingPatterns = getMatchingPatterns(h, patterns);
			types.put(physicalId, h.getMeta("flattenedtaxonomies").getStringValues());
			patternsMap.put(physicalId, matchingPatterns);
		}
		for (Entry<NavigatePattern, List<ExtendedHit>> entry : hitsToPostFilter.entrySet()) {
			NavigatePattern currentPattern = entry.getKey();

			// The direction "to" selects the target's physical id; any other direction selects the
			// source's.
			String physIdMetaName = currentPattern.getCurrentPrimitive().getDirection().equals("to")
					? CloudViewName.TO_PHYSICALID
					: CloudViewName.FROM_PHYSICALID;
			for (ExtendedHit hit : entry.getValue()) {
				Meta m = hit.getMeta(physIdMetaName);
				if (m != null) {
					String curPhysId = m.getStringValue();
					List<String> curTypes = types.get(curPhysId);
					List<NavigatePattern> curPatterns = patternsMap.get(curPhysId);
					if (curTypes != null && curPatterns != null && curPatterns.contains(currentPattern)) {
						hit.additionalInfo.put(currentPattern.pnp.id, curTypes);
					}
				}
			}
		}
	}

	/**
	 * For each pattern that matches the hit, the current primitive reports the input ids the hit
	 * answers, and each of those becomes a result appended to the pattern's resultsAsMap.
	 */
	public static void addYesHit(List<NavigatePattern> patterns, Hit hit) {
		final List<NavigatePattern> matchingPatterns = getMatchingPatterns(hit, patterns);
		for (final NavigatePattern np : matchingPatterns) {
			// Only an ExtendedHit goes through the post-filter check: one without an entry for
			// this pattern is dropped, and one with an entry takes those types as its typeLineage.
			if (hit instanceof ExtendedHit && np.mustPostFilter()) {
				ExtendedHit eHit = (ExtendedHit) hit;
				if (!eHit.additionalInfo.containsKey(np.pnp.id)) {
					continue;
				}
				eHit.typeLineage = eHit.additionalInfo.get(np.pnp.id);

			}
			np.getCurrentPrimitive().addYesHit(hit, new NavigatePrimitive.YesHitProcessor() {

				@Override
				public void processYesHit(String inputId, NavHit navHit) {
					// Input ids are resolved against the inputs of the current step; an id that is
					// not among them produces no result.
					NavigateResult input = np.curInputAsMap.get(inputId);
					if (input != null) { // hits without a current input are ignored
						navHit.newResult(input, np.pnp.flags.returnPaths).appendTo(np.resultsAsMap);
						if (NavigateLoggers.PATTERN.isTraceEnabled()) {
							NavigateLoggers.PATTERN.trace("[NAVIGATE][ADD HIT][{}] {{},{}}", np.getCurrentPrimitive().getName(), input.getKey(), navHit);
						}
					}
				}
			});
		}
	}

	/**
	 * Prepare the next queries : when relevant perform a tick - Collect the input
	 * in dead pattern results - Collect the recursion results
	 *
	 * @param currPatterns
	 *            current patterns
	 * @return the dead pattern inputs
	 */
	public static Map<NavigatePattern, Collection<NavigateResult>> prepareNextQueries(List<NavigatePattern> currPatterns) {
		// Patterns already dead when this is called are skipped, so a pattern is reported only in
		// the call during which it dies. Its entry is the values() view of curInputAsMap, which is
		// live, so later changes to that map show through.
		Collection<NavigateResult> deadPatternsInput;
		Map<NavigatePattern, Collection<NavigateResult>> perPatternResults = new HashMap<>();

		for (NavigatePattern pattern : currPatterns) {
			if (pattern.isDead()) {
				continue;
			}
			// A true result from tick means the current order is finished, and the pattern moves
			// on to the next order.
			if (pattern.getCurrentOrder().tick(pattern)) {
				pattern.currentOrder++;
			}
			if (pattern.isDead()) {
				deadPatternsInput = pattern.curInputAsMap.values();
				perPatternResults.put(pattern, deadPatternsInput);
			}
		}
		return perPatternResults;
	}

	/**
	 * Return the current order
	 */
	public NavigateOrder getCurrentOrder() {
		// This throws IndexOutOfBoundsException once currentOrder reaches orders.size().
		return this.orders.get(this.currentOrder);
	}

	/**
	 * Return the current primitive
	 *
	 * @return the current primitive
	 */
	public NavigatePrimitive getCurrentPrimitive() {
		return this.getCurrentOrder().getPrimitive();
	}

	public ParsedNavigatePrimitive getLastPrimitive() {
		// The last primitive is taken from the parsed form of the final order.
		return this.orders.get(this.orders.size() - 1).pno.getLastPrimitive();
	}

	/**
	 * Unkill
	 */
	public void unkill() {
		this.dead = false;
	}

	/**
	 * Kill the pattern
	 */
	public void kill() {
		this.dead = true;
	}

	/**
	 * @return Indicate if the pattern is dead or not.
	 */
	public boolean isDead() {
		// Because && binds tighter than ||, the pattern is dead if it was killed, or if it has
		// stepped past every order and the last order reports itself dead.
		return this.dead || this.currentOrder == this.orders.size() && this.orders.get(this.currentOrder - 1).isDead();
	}

	@Deprecated
	public NavigateOrder[] getOrders() {
		return null;
	}

	/**
	 * A dead pattern never post-filters, and this check also avoids reading the current primitive
	 * of a dead pattern.
	 */
	private boolean mustPostFilter() {
		if (this.isDead()) {
			return false;
		}
		return this.getCurrentPrimitive().mustPostFilter();
	}

	private static List<NavigatePattern> getMatchingPatterns(Hit h, List<NavigatePattern> pendingPatterns) {
		List<NavigatePattern> matchingPatterns = new ArrayList<>();
		Meta m = h.getMeta("pattern");

		if (m != null) {
			// The meta value is read as a bitmask: the character at position i of its binary
			// string is bit (length-1-i), and bit k selects pendingPatterns.get(k). Example: "5"
			// gives "101", which selects patterns 0 and 2.
			long patterns = Long.parseLong(m.getStringValue());
			String patternsStr = Long.toString(patterns, 2);
			for (int i = 0; i < patternsStr.length(); i++) {
				if (patternsStr.charAt(i) == '1') {
					matchingPatterns.add(pendingPatterns.get(patternsStr.length() - 1  - i));
				}
			}
		} else {
			// Without the meta, a lone pattern is assumed to match; with several patterns the hit
			// matches none and an empty list is returned.
			if (pendingPatterns.size() == 1) {
				NavigateLoggers.PATTERN.warn(
						"[NAVIGATE] No pattern meta retrieved from cloudview, but there is only one pattern so it is going to work anyway. Please report to the navigation team for investigation.");
				matchingPatterns.add(pendingPatterns.get(0));
			} else {
				NavigateLoggers.PATTERN.error("[NAVIGATE] No pattern meta retrieved from cloudview, unable to perform the navigation. "
						+ "Please contact the navigation team. We apologize for the inconvenience.");
			}
		}
		return matchingPatterns;
	}

	/** Clear the navigate results for the patterns. */
	public static void clearResults(List<NavigatePattern> patterns) {
		for (NavigatePattern pattern : patterns) {
			// Only accumulated results are cleared; the current inputs and the recursion maps are
			// kept.
			pattern.resultsAsMap.clear();
		}
	}

	/** return true iff all patterns are dead */
	public static boolean areAllDead(List<NavigatePattern> patterns) {
		boolean allAreDead = true;
		for (NavigatePattern p : patterns) {
			// An empty list counts as all dead and returns true.
			allAreDead = allAreDead && p.isDead();
		}
		return allAreDead;
	}
}
