/*
 * Decides whether a navigation result must be removed, using the taxonomy paths of the objects it
 * refers to and the return and do-not-return type lists of the parsed filter. The public
 * mustFilter picks which ids to test from the result type and the link filtering mode, and the
 * private mustFilter tests each id by path suffix.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.federated_search.navigate_utils.ParsedPatternTypeFilter;

import java.util.List;

public class PatternTypeFilter {
	
	public final ParsedPatternTypeFilter ptf;
	
	/** Use PatternTypeFilter(ParsedPatternTypeFilter). TO REMOVE */
	@Deprecated public static final String[] toReturn= null;
	/** Use PatternTypeFilter(ParsedPatternTypeFilter). TO REMOVE */
	@Deprecated public static final String[] toNotReturn = null;
	/** Use PatternTypeFilter(ParsedPatternTypeFilter). TO REMOVE */
	@Deprecated public static final boolean isNotReturnPreferred = false;
	
	public PatternTypeFilter(ParsedPatternTypeFilter ptf) {
		this.ptf = ptf;
	}
	
	private boolean mustFilter(String id, NavigatePostProcessor pl) {
		// Ghost objects are always kept, and an object without a flattenedtaxonomies attribute is
		// always removed.
		if (pl.isGhostObject(id)) return false;
		List<String> flattenedTaxonomies = pl.getAttributes(id).get("flattenedtaxonomies");
		if (flattenedTaxonomies == null) return true;
		// An empty return list accepts every type; removal happens when the object matches no
		// return type, or matches a do-not-return type while that list is preferred.
		boolean matchesITR = ptf.toReturn.isEmpty() ?
				true : isSubstrOfList(flattenedTaxonomies, ptf.toReturn);
		boolean matchesITNR = isSubstrOfList(flattenedTaxonomies, ptf.toNotReturn);
		
		if (!matchesITR || (matchesITNR && ptf.isNotReturnPreferred)) {
			return true;
		}
		return false;
	}
	
	private static boolean isSubstrOfList(List<String> str, List<String> substrs) {
		for (String substr : substrs) {
			for (String bigStr : str) {
				// A type matches only as the last path segment: "a/b/Part" matches "Part" but
				// "a/b/MyPart" does not.
				if (bigStr.endsWith("/"+substr)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean mustFilter(NavigateResult nres, NavigatePostProcessor pl) {
		switch (nres.type) {
			case PATH: {
				final NavigateResultLinkPath linkPath = (NavigateResultLinkPath) nres;
				if (ptf.linkFilteringMode.equals("owner")) {
					return mustFilter(linkPath.id, pl);
				}
				for (String linkElemId: linkPath.getLinkIds()) {
					if (mustFilter(linkElemId, pl)) {
						return true;
					}
				}
				//if we reach this point and we are in "both" mode, 
				//we have to check on the carrier's type
				return ptf.linkFilteringMode.equals("both") && mustFilter(linkPath.id, pl);
			}
			case REL: {
				final NavigateResultLinkRel linkRel = (NavigateResultLinkRel)nres;
				switch (ptf.linkFilteringMode) {
					case "elements": 
						return mustFilter(linkRel.to, pl) || mustFilter(linkRel.from, pl);
					case "both": 
						return mustFilter(linkRel.id, pl) 
								|| mustFilter(linkRel.to, pl) 
								|| mustFilter(linkRel.from, pl);
					// Unlike the PATH case, an unrecognised mode here tests only the carrier.
					default: //same as "owner"
						return mustFilter(linkRel.id, pl);
				}
			}
			case REGULAR: return mustFilter(nres.id, pl);
		}
		return false;
		
	}
	
}
