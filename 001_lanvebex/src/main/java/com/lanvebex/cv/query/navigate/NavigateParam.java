/*
 * Turns parsed navigate parameters into runtime objects and holds the output collected while
 * navigating. IN wraps each parsed filter, primitive, pattern and complex order into its runtime
 * class and keeps the parsed source alongside them. OUT groups results first by root id and then
 * by pattern id, and also carries the navigation info and the facets. The constructor builds both
 * parts from the same parsed object. OUT receives that object's info reference directly, so
 * anything written to param.out.info also lands on pnp.info.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.query.navigate.order.NavigateOrder;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateOrder;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateParam;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigatePrimitive;
import com.lanvebex.federated_search.navigate_utils.ParsedPatternTypeFilter;
import com.lanvebex.federated_search.search_utils.answer.HitFacet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

/**
 * A Navigate Param
 */
public class NavigateParam {

	/** [IN] Input data */
	public static final class IN {
		/**
		 * The parsed source is kept for values that are not converted here; for example,
		 * NavigatePattern reads param.in.pnp.patternFlags to decide pagination.
		 */
		public final ParsedNavigateParam pnp;

		/** Primitives */
		public final Map<Integer, NavigatePrimitive> primitives;
		/** patterns Filters */
		public final Map<String, PatternTypeFilter> patternTypeFilters = new HashMap<String, PatternTypeFilter>();
		/** Patterns */
		public final List<NavigatePattern> patterns;
		/** Complex Order */
		public final Map<Integer, List<NavigateOrder>> complexOrders;

		/**
		 * Input Constructor
		 *
		 * @param pnp
		 *            parsed navigate parameters.
		 */
		public IN(ParsedNavigateParam pnp) {
			// Each parsed filter is wrapped under the same key it had, so lookups by pattern type
			// behave the same as on the parsed map.
			for (Entry<String, ParsedPatternTypeFilter> e : pnp.patternTypeFilters.entrySet()) {
				this.patternTypeFilters.put(e.getKey(), new PatternTypeFilter(e.getValue()));
			}

			this.primitives = new HashMap<Integer, NavigatePrimitive>();
			for (Entry<Integer, ParsedNavigatePrimitive> e : pnp.primitives.entrySet()) {
				this.primitives.put(e.getKey(), NavigatePrimitive.fromParsed(e.getValue()));
			}

			// The resulting list keeps the parsed order; each NavigatePattern builds its own list
			// of orders in its constructor.
			this.patterns = pnp.patterns.stream().map(p -> new NavigatePattern(p)).collect(Collectors.toList());

			this.complexOrders = new HashMap<Integer, List<NavigateOrder>>();
			for (Entry<Integer, List<ParsedNavigateOrder>> e : pnp.complexOrders.entrySet()) {
				// Each complex-order list is converted element by element in its original order
				// and keeps its integer key.
				this.complexOrders.put(e.getKey(), e.getValue().stream().map(NavigateOrder::buildOrder).collect(Collectors.toList()));
			}
			this.pnp = pnp;
		}

		/* Pseudo constants information */
		/** Query label */
		@Deprecated
		public static final String label = null;
		/** Input Identifiers */
		@Deprecated
		public static final List<String> inputIds = null;
		/** Navigate flags */
		@Deprecated
		public static final List<String> flags = null;

		/** Parsed patterns Flags */
		@Deprecated
		public static final Map<String, PatternFlags> patternFlags = null;
	}

	/** Navigate OUT param */
	public static final class OUT {

		/** Result per input per pattern */
		public Map<String, Map<String, List<NavigateResult>>> validResults = new HashMap<String, Map<String, List<NavigateResult>>>();

		/** Navigate Info */
		public final NavigateInformation info;

		/** facets */
		public List<HitFacet> facets = new ArrayList<>();

		/**
		 * Out constructor
		 */
		public OUT(NavigateInformation info) {
			this.info = info;
		}

		/**
		 * Files every result once for each of its root ids, at validResults[rootId][patternId],
		 * and adds to the lists that are already there rather than replacing them. Example: a
		 * result of pattern "p1" with rootIds {A, B} adds one copy to validResults.A.p1 and one to
		 * validResults.B.p1. A result with no root ids adds nothing.
		 */
		public void addResults(Map<NavigatePattern, Collection<NavigateResult>> results) {
			Map<String, List<NavigateResult>> perOutput;
			List<NavigateResult> currentOutResults;
			for (Entry<NavigatePattern, Collection<NavigateResult>> entry : results.entrySet()) {

				for (NavigateResult r : entry.getValue()) {
					for (String rootId : r.rootIds) {
						perOutput = this.validResults.get(rootId);
						// The per-root map and the per-pattern list are created on first use, so a
						// root or pattern key only exists once it holds at least one result.
						if (perOutput == null) {
							perOutput = new HashMap<String, List<NavigateResult>>();
							this.validResults.put(rootId, perOutput);
						}
						currentOutResults = perOutput.get(entry.getKey().pnp.id);
						if (currentOutResults == null) {
							currentOutResults = new ArrayList<NavigateResult>();
							perOutput.put(entry.getKey().pnp.id, currentOutResults);
						}
						// A separate copy is stored per root, holding only the parent paths for
						// that root, so the lists filed under different roots never share path
						// data.
						currentOutResults.add(r.getCopyWithOnlyParentPathsForRootID(rootId));
					}
				}
			}
		}
	}

	/** Input Parameters */
	public IN in;

	/** Output parameters */
	public OUT out;

	/**
	 * Navigate Param Constructor
	 */
	public NavigateParam(ParsedNavigateParam pnp) {
		this.in = new IN(pnp);
		this.out = new OUT(pnp.info);
	}

}
