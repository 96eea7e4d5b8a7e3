package com.lanvebex.cv.security.postprocessing;

import com.exalead.searchapi.xmlv10.client.Hit;

/**
 * Receives the outcome of each hit as yes, show-only or no, split into business objects and
 * relationships.
 */
public interface SecurityProcessor {
    
    public void addYesBoHit(Hit hit);
    
    public void addYesRelHit(Hit hit);
    
    /**
     * visible record but user has no read right
     * @param hit
     */
    public void addShowOnlyBoHit(Hit hit);
    
    public void addShowOnlyRelHit(Hit hit);
    
    /**
     * records not shown
     * users has no right
     * record is deleted
     * @param hit
     */
    public void addNoBoHit(Hit hit);
    
    public void addNoRelHit(Hit hit);
}
