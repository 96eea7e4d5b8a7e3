/*
 * Passes every hit of a known type straight to the SecurityProcessor as yes, with no needSecu
 * check, buffering or database lookup. Nothing is ever held back, so isEmptyBuffer is always true,
 * postFilter does nothing and log is empty.
 */
package com.lanvebex.cv.security.postprocessing;

import com.lanvebex.cv.Log;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;

import org.slf4j.Logger;

public class NoPostProcessing implements PostProcessing {
    
    private static final String className = NoPostProcessing.class.getSimpleName();
    private static final Logger logger = Log.logger(NoPostProcessing.class);
    
    private final SecurityProcessor secuProc;
    
    @Override
    public boolean isEmptyBuffer() {
	return true;
    }
    
    @Override
    public void postFilter() {
    }

    @Override
    public String log() {
	return "";
    }
    
    public NoPostProcessing(final SecurityProcessor secuProc) {
	this.secuProc = secuProc;
	logger.debug("[{}]", className);
    }

    @Override
    public boolean addHit(Hit hit) {
	if (hit == null) {
	    return false;
	}
	
	// Unlike BaseSecurityPostProcessing, a missing mxobjecttype is not logged separately; it falls
	// to the else branch and returns false like any other unknown type.
	final String mxObjectType = CloudViewUtils.getMeta(hit, "mxobjecttype");
	if ("BUSINESSOBJECT".equals(mxObjectType)) {
	    secuProc.addYesBoHit(hit);
	} else if ("RELATIONSHIP".equals(mxObjectType)) {
	    secuProc.addYesRelHit(hit);
	} else {
	    logger.info("[BASE SECU] Invalid Hit mxobjecttype: {}", mxObjectType);
	    return false;
	}
	return true;
    }
}
