package com.lanvebex.cv.security.postprocessing.buffer;

import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.exalead.searchapi.xmlv10.client.Hit;

public interface HitBuffer extends SecurityProcessor {

	// Return the current number of hits in the buffer
	public int getSize();

	public boolean isEmpty();

	public boolean isFull();

	// processYes() is just a convenient method to get the current yes hit
	public boolean isReadyForPostprocessing();

	public void clear();

	/**
	 * Returns false and stores nothing when the buffer is full.
	 */
	public boolean add(Hit hit, String physicalid, boolean maybe, boolean type);

	public String[] phyIDtoArray();

	public Hit processYes();

	/**
	 * Throws BaseSecurityException when the ids disagree with the buffered hit.
	 */
	public Hit processMaybe(String sortedPhysicalid, String maybePhysicalid);
}
