/*
 * Supplies On's needSecu tags as no=1, maybeNo=4, yes=2, maybeYes=3 and undefined=2. The filter
 * keeps only 2 and 3, so no and maybeNo documents are excluded from the results.
 */
package com.lanvebex.cv.security.indexed.v2.strategy;

/**
 * Same as {@link On} but filter only needSecu in [2,3]
 */
public final class Lenient extends On {

    public Lenient(final String indexedSecurityQuery) {
	super(indexedSecurityQuery);
    }

    @Override
    protected String filterNeedSecu() {
	return "#inrange(@needSecu,2,3)";
    }

    @Override
    protected String noNeedSecu() {
	return "1";
    }

    @Override
    protected String maybenoNeedSecu() {
	// Even, yet outside the 2..3 range, so such hits never reach post-processing.
	return "4";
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
