/*
 * Holds a parsed navigate filter and offers a static helper that gathers attribute field names for
 * queries.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class NavigateFilter {
	public final ParsedNavigateFilter pnf;
	@Deprecated
	public static final String[]  bo_type = null, rel_type = null, semantics = null, role = null;

	/**
	 * Flattens every attribute list into one set of escaped field names, so duplicates collapse,
	 * then removes any name found in fileIgnoreList. The removal compares against the escaped
	 * names, and the result keeps no order.
	 */
	public static Collection<String> extractAttributesFields(Collection<ParsedNavigateFilter.Attributes> attributes, Collection<String> fileIgnoreList) {
		HashSet<String> set = new HashSet<>();
		for (ParsedNavigateFilter.Attributes attrList : attributes) {
			final List<String> attrNames = attrList.attrNames.stream().map(name -> CloudViewName.escapeFieldName(name)).collect(Collectors.toList());
			set.addAll(attrNames);
		}
		set.removeAll(fileIgnoreList);
		return set;
	}

	public NavigateFilter(ParsedNavigateFilter pnf) {
		this.pnf = pnf;
	}
}
