/*
 * Supplies On's tags so that only yes gets an even value (4). The filter @needSecu>1 drops only no
 * (1), so maybeNo (3), maybeYes (9) and undefined (11) stay odd and go to database
 * post-processing.
 */
package com.lanvebex.cv.security.indexed.v2.strategy;

/**
 * Same as {@link On} but filter only needSecu > 1
 */
public final class MaybeNoMaybeYes extends On {
    
    public MaybeNoMaybeYes(String indexedSecurityQuery) {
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
	return "4";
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
