/*
 * Holds granted and maybe hits in arrival order, remembering the positions of the maybe hits.
 * processYes returns granted hits up to the next maybe position. processMaybe requires the cursor
 * to sit exactly on that position, then checks and returns the maybe hit through the base class.
 */
package com.lanvebex.cv.security.postprocessing.buffer;

import com.lanvebex.cv.exception.BaseSecurityException;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.ArrayList;
import java.util.List;

public final class YesMaybeHitBuffer extends MaybeHitBuffer {
	/**
	 * Buffer positions of maybe hits, in order, plus the end position appended by phyIDtoArray.
	 */
	private final List<Integer> maybeIndex = new ArrayList<Integer>();
	private int itMaybeIndex = 0;

	public YesMaybeHitBuffer(SecurityProcessor sp) {
		super(sp);
	}

	@Override
	public void clear() {
		super.clear();
		itMaybeIndex = 0;
		maybeIndex.clear();
	}//clear

	@Override
	public boolean isReadyForPostprocessing() {
		return super.isReadyForPostprocessing() && 0 == itMaybeIndex;

	}// isReadyForPostprocessing

	@Override
	public boolean add(Hit hit, String physicalid, boolean maybe, boolean type) {
		if (!isFull()) {
			// Example: adding yes, maybe, yes records position 1.
			if (maybe)
				maybeIndex.add(hitBuffer.size());
			this.physicalid.add(physicalid);
			return this.hitBuffer.add(hit);
		}
		return false;
	}// add

	@Override
	public String[] phyIDtoArray() {
		// Each call appends another end position, so it is called once per filled buffer. Example:
		// positions [1] become [1,3]; processYes gives hit 0, processMaybe takes hit 1, processYes
		// gives hit 2.
		final String t[] = new String[maybeIndex.size()];
		for (int i = 0; i < maybeIndex.size(); i++)
			t[i] = physicalid.get(maybeIndex.get(i));
		// Sentinel index so the remaining yes hits can be processed after the last maybe
		maybeIndex.add(hitBuffer.size());
		return t;
	}// phyIDtoArray

	@Override
	public Hit processYes() {
		if (0 <= itMaybeIndex && itMaybeIndex < maybeIndex.size()) {
			if (it < maybeIndex.get(itMaybeIndex)) {
				return hitBuffer.get(it++);
			}
		}
		return null;
	}// processYes

	@Override
	public Hit processMaybe(String sortedPhysicalid, String maybePhysicalid) {
		// Fails if granted hits before this maybe were not all taken through processYes.
		if (it != maybeIndex.get(itMaybeIndex))
			throw new BaseSecurityException("Invalid yes/maybe iterator");
		itMaybeIndex++;
		return super.processMaybe(sortedPhysicalid, maybePhysicalid);
	}

}
