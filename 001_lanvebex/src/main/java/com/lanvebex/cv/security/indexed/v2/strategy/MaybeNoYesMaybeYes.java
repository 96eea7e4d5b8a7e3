/*
 * Like MaybeNoMaybeYes except that yes is tagged 5. Every value the filter @needSecu>1 keeps (3,
 * 5, 9, 11) is odd, so isYesHit in BaseSecurityPostProcessing treats each kept hit as needing the
 * database check.
 */
package com.lanvebex.cv.security.indexed.v2.strategy;

/**
 * Same as {@link On} but filter only needSecu > 1
 */
public final class MaybeNoYesMaybeYes extends On {
    
    public MaybeNoYesMaybeYes(String indexedSecurityQuery) {
	super(indexedSecurityQuery);
    }

    @Override
    protected String filterNeedSecu() {
	return "@needSecu>1";
    }
   
    @Override
    protected String noNeedSecu() {
	return "1";
    }

    @Override
    protected String maybenoNeedSecu() {
	return "3";
    }

    @Override
    protected String yesNeedSecu() {
	return "5";
    }

    @Override
    protected String maybeyesNeedSecu() {
	return "9";
    }

    @Override
    protected String undefinedNeedSecu() {
	return "11";
    } 
}
