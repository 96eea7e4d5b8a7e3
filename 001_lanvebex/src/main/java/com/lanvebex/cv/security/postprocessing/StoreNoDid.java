/*
 * Collects the document id and the "physicalid" meta value of each hit reported as having no
 * right, so either identifier can later be checked.
 */
package com.lanvebex.cv.security.postprocessing;

import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.HashSet;
import java.util.Set;

public class StoreNoDid {
	
	protected final Set<String> hashNoSecu=new HashSet<>();

	public void addNoBoHit(Hit h) {
		hashNoSecu.add(String.valueOf(h.getDid()));
		hashNoSecu.add(h.getMeta("physicalid").getStringValue());
	}
	
	public void addNoRelHit(Hit r) {
		hashNoSecu.add(String.valueOf(r.getDid()));
		hashNoSecu.add(r.getMeta("physicalid").getStringValue());
	}
	
	/**
	 * True when the id matches either form stored by the add methods.
	 */
	public boolean isNoHit(String kernel_id) {
		return hashNoSecu.contains(kernel_id);
	}

}
