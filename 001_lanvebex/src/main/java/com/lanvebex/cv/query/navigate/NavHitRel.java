/*
 * A relation hit that keeps its to and from ends and yields a NavigateResultLinkRel, which
 * JsonNavWriter writes with nested to and from objects.
 */
package com.lanvebex.cv.query.navigate;

public class NavHitRel extends NavHit {

	public final String to;
	public final String from;
	public NavHitRel(String id, String to, String from) {
		super(id, HitType.REL);
		this.to= to;
		this.from = from;
	}

	@Override
	public NavigateResult newResult(NavigateResult parent, boolean wasFetched) {
		return new NavigateResultLinkRel(this, parent, wasFetched);
	}

}
