/*
 * Version 2 of indexed security: picks a Strategy from the IndexedSecurityEnum and hands query
 * building to it. initStrategy and disableStrategy replace the strategy field. buildSecuredQuery
 * forwards the search query and user filter to whichever strategy is current. getIndexedSecurityV1
 * builds a V1 counterpart from the same enum and query.
 */
package com.lanvebex.cv.security.indexed.v2;

import com.lanvebex.cv.security.indexed.IndexedSecurity;
import com.lanvebex.cv.security.indexed.IndexedSecurityEnum;
import com.lanvebex.cv.security.indexed.v1.IndexedSecurityV1;
import com.lanvebex.cv.security.indexed.v2.strategy.Lenient;
import com.lanvebex.cv.security.indexed.v2.strategy.MaybeNoMaybeYes;
import com.lanvebex.cv.security.indexed.v2.strategy.MaybeNoYesMaybeYes;
import com.lanvebex.cv.security.indexed.v2.strategy.OOTB;
import com.lanvebex.cv.security.indexed.v2.strategy.Off;
import com.lanvebex.cv.security.indexed.v2.strategy.Strategy;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

/**
 * Version 2 of indexed security
 * Hit are match again a security property value
 */
public final class IndexedSecurityV2 extends IndexedSecurity {
    
    /**
     * Read by every buildSecuredQuery call; only initStrategy and disableStrategy assign it.
     */
    private Strategy strategy;
    
    public IndexedSecurityV2(final IndexedSecurityEnum ise, final String indexedSecurityQuery) {
	super(ise, indexedSecurityQuery);
    }

    @Override
    protected void initStrategy(final IndexedSecurityEnum ise) {
	if (IndexedSecurityEnum.LENIENT.equals(ise)) {
	    strategy = new Lenient(indexedSecurityQuery);
	} else if (IndexedSecurityEnum.POSTPROCESS_MAYBENO_MAYBEYES.equals(ise)) {
	    strategy = new MaybeNoMaybeYes(indexedSecurityQuery);
	} else if (IndexedSecurityEnum.POSTPROCESS_MAYBENO_YES_MAYBEYES.equals(ise)) {
	    strategy = new MaybeNoYesMaybeYes(indexedSecurityQuery);
	} else if (IndexedSecurityEnum.OOTB.equals(ise)) {
	    strategy = new OOTB(indexedSecurityQuery);
	}
    }

    @Override
    protected void disableStrategy() {
	strategy = new Off();
    }

    @Override
    public String buildSecuredQuery(SearchQuery query, String filter) {
	return strategy.buildSecuredQuery(query, filter);
    }

    @Override
    public IndexedSecurityV1 getIndexedSecurityV1() {
	// A new V1 instance is built from the inherited enum and query fields on each call; the
	// current strategy is not passed on.
	return new IndexedSecurityV1(indexedSecurityEnum, indexedSecurityQuery);
    }
}
