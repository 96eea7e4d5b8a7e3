/*
 * Holds up to a configured number of maybe hits with their physical ids, in insertion order.
 * phyIDtoArray hands those ids out for checking. processMaybe then walks the buffer with the
 * cursor it, verifying that each id it receives matches the stored one before returning the hit.
 * Verdict callbacks go straight to the wrapped SecurityProcessor.
 */
package com.lanvebex.cv.security.postprocessing.buffer;

import com.lanvebex.cv.config.SecurityConfig;
import com.lanvebex.cv.exception.BaseSecurityException;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.ArrayList;
import java.util.List;

public class MaybeHitBuffer implements HitBuffer {

	protected final SecurityProcessor secuProc;
	/**
	 * Read once per buffer. Since isFull compares capacity <= size, a capacity of 0 makes every
	 * add refuse.
	 */
	protected final int hitBufferCapacity = SecurityConfig.hitBufferCapacity();
	
	protected final List<Hit> hitBuffer = new ArrayList<Hit>();
	protected final List<String> physicalid = new ArrayList<String>();
	/**
	 * Index of the next hit processMaybe returns; shared with the subclasses.
	 */
	protected int it = 0;

	public MaybeHitBuffer(SecurityProcessor sp) {
		secuProc = sp;

	}

	@Override
	public int getSize() {
		return hitBuffer.size();
	}

	@Override
	public boolean isEmpty() {
		return hitBuffer.isEmpty();
	}

	@Override
	public boolean isFull() {
		return hitBufferCapacity <= getSize();
	}

	@Override
	public void clear() {
		it = 0;
		physicalid.clear();
		hitBuffer.clear();
	}// clear

	@Override
	public boolean isReadyForPostprocessing() {
		// Processing may start only before any hit has been consumed.
		return 0 == it && hitBuffer.size() == physicalid.size();
	}// isReadyForPostprocessing

	@Override
	public boolean add(Hit hit, String physicalid, boolean maybe, boolean type) {
		// This class stores only maybe hits; the type flag is ignored.
		assert maybe;
		if (!isFull()) {
			this.physicalid.add(physicalid);
			return this.hitBuffer.add(hit);
		}
		return false;
	}// add

	@Override
	public String[] phyIDtoArray() {
		String[] t = new String[physicalid.size()];
		t = physicalid.toArray(t);
		return t;
	}

	@Override
	public Hit processYes() {
		return null;
	}

	@Override
	public Hit processMaybe(String sortedPhysicalid, String maybePhysicalid) {
		// An empty sorted id skips the second check. Example: buffer A,B with it=1;
		// processMaybe(null,"B") returns B and sets it to 2, while processMaybe("C","B") throws.
		if (StringUtils.isNullOrEmpty(maybePhysicalid))
			throw new BaseSecurityException("Invalid buffer physicalid");
		if (!StringUtils.isNullOrEmpty(sortedPhysicalid) && !maybePhysicalid.equals(sortedPhysicalid))
			throw new BaseSecurityException("Invalid db/buffer kernel physicalid");
		if (!maybePhysicalid.equals(physicalid.get(it)))
			throw new BaseSecurityException("Invalid buffer kernel / buffer physicalid");
		return hitBuffer.get(it++);
	}// processMaybe

	@Override
	public void addYesBoHit(Hit b) {
		secuProc.addYesBoHit(b);
	}

	@Override
	public void addYesRelHit(Hit r) {
		secuProc.addYesRelHit(r);
	}

	@Override
	public void addShowOnlyBoHit(Hit b) {
		secuProc.addShowOnlyBoHit(b);
	}

	@Override
	public void addShowOnlyRelHit(Hit r) {
		secuProc.addShowOnlyRelHit(r);
	}

	@Override
	public void addNoBoHit(Hit b) {
		secuProc.addNoBoHit(b);
	}

	@Override
	public void addNoRelHit(Hit r) {
		secuProc.addNoRelHit(r);
	}

}
