/*
 * Supplies the ExpandProcessor that the progressive expand query passes into its Security object.
 * Each override body is only assert(false), so none of them reads its argument, keeps state or
 * returns data.
 */
package com.lanvebex.cv.query.expand.progressive_expand;

import com.lanvebex.cv.query.expand.ExpandProcessor;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SynthesisCategoryGroup;

/**
 * Empty security processor; none of its methods is expected to be called.
 */
public class ProgressiveExpandSecurityProcessor extends ExpandProcessor {

    @Override
    public void addYesBoHit(Hit hit) {
        // With assertions disabled, which is the JVM default, this statement does nothing and the
        // call returns quietly; with -ea it throws AssertionError. The same holds for every method
        // below.
        assert(false);

    }

    @Override
    public void addYesRelHit(Hit hit) {
        assert(false);

    }

    @Override
    public void addShowOnlyBoHit(Hit hit) {
        assert(false);

    }

    @Override
    public void addShowOnlyRelHit(Hit hit) {
        assert(false);

    }

    @Override
    public void addNoBoHit(Hit hit) {
        assert(false);
    }

    @Override
    public void addNoRelHit(Hit hit) {
        assert(false);
    }

    @Override
    protected void processBuffer() {
        // Because it is disabled by default, a buffer-processing or category-synthesis call made
        // during normal runs is silently ignored rather than rejected.
        assert(false);
    }

    @Override
    protected void processCategorySynthesis(SynthesisCategoryGroup synth) {
        assert(false);
    }

}
