package com.lanvebex.cv.security.postprocessing;

import com.exalead.searchapi.xmlv10.client.Hit;

public interface PostProcessing {
    
    /**
     * Immediate addition of a hit or bufferised according its type
     * @param hit the hit to add
     * @return false when the hit is invalid
     */
    public boolean addHit(final Hit hit);

    /**
     * Resolves buffered hits. Until it runs, a buffered hit has not reached the SecurityProcessor.
     */
    public void postFilter();
    
    /**
     * True when postFilter has nothing left to resolve.
     */
    public boolean isEmptyBuffer();
    
    public String log();

}
