package com.lanvebex.cv.security.indexed.v2.strategy;

/**
 * All hit have the needSecu property
 * Only allowed value is 2, it's yes otherwise it's no
 */
public final class OOTB extends On {
    
    public OOTB(String indexedSecurityQuery) {
	super(indexedSecurityQuery);
    }

    /**
     * Only yes and undefined (2) pass. MaybeNo shares no's value 1 and maybeYes (3) is dropped, so
     * every kept hit is even and accepted without a database check.
     */
    @Override
    protected String filterNeedSecu() {
	return "@needSecu==2";
    }

    @Override
    protected String noNeedSecu() {
	return "1";
    }

    @Override
    protected String maybenoNeedSecu() {
	return "1";
    }
 
    @Override
    protected String yesNeedSecu() {
	return "2";
    }

    @Override
    protected String maybeyesNeedSecu() {
	return "3";
    }

    @Override
    protected String undefinedNeedSecu() {
	return "2";
    }

}
