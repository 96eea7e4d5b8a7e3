/*
 * Configures search queries for two request kinds: NAV asks for the pattern expression as hit
 * metadata, FETCH allows unknown hit metadata, and both then apply the same fixed parameter pairs.
 */
package com.lanvebex.cv.query.navigate;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.Arrays;
import java.util.List;

public enum SetupQueryParametersEnum implements CVAccess.SearchQueryConfigurer {
	
	NAV() {
		@Override
		public void setUpQueryParameters(SearchQuery sq) {
			sq.addParameter("hit_meta.pattern.expr", "@pattern");
			setParamsForDisablingUselessStuff(sq);
		}
	},
	FETCH() {
		@Override
		public void setUpQueryParameters(SearchQuery sq) {
			sq.setParameter("allow_unknown_hit_meta", "true");
			setParamsForDisablingUselessStuff(sq);
		}
	};
	
	@Override
	public abstract void setUpQueryParameters(SearchQuery sq);
	
	public static List<String> disableUselessStuff = Arrays.asList(
			"streaming", "false",
			"hf", "-1",
			"synthesis", "false",
			"use_logic_facets", "false",
			"relevance", "true",
			"s", "0"
			);
	private static void setParamsForDisablingUselessStuff(SearchQuery req) {
		for (int i=0; i<disableUselessStuff.size();i++) {
			// The ++i reads the value after its name, so each turn consumes one pair: i=0 sets
			// streaming to false and the next turn starts at 2.
			req.setParameter(disableUselessStuff.get(i), disableUselessStuff.get(++i));
		}
	}

}
