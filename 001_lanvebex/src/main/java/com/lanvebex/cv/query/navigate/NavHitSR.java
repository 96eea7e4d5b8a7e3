/*
 * A path hit that carries the parsed semantic relation it came from. Its newResult produces a
 * NavigateResultLinkPath, which JsonNavWriter writes as a path object with owner and elements.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.search.index.helper.StructureNavigation;

public class NavHitSR extends NavHit {

	public final StructureNavigation.ParsedSemanticRelation pathSR;
	
	public NavHitSR(String id, StructureNavigation.ParsedSemanticRelation pathSR) {
		super(id, HitType.PATH);
		this.pathSR = pathSR;
	}

	@Override
	public NavigateResult newResult(NavigateResult parent, boolean wasFetched) {
		return new NavigateResultLinkPath(this, parent, wasFetched);
	}
	

}
