/*
 * Implements IndexedSecurity by holding one Strategy chosen from the mode and forwarding the three
 * query builders to it. The strategy is picked inside the superclass constructor, through
 * initStrategy or disableStrategy, before this constructor's body runs. getIndexedSecurityV1
 * returns this object, so callers holding the base type can reach the two extra builders.
 */
package com.lanvebex.cv.security.indexed.v1;

import com.lanvebex.cv.security.indexed.IndexedSecurity;
import com.lanvebex.cv.security.indexed.IndexedSecurityEnum;
import com.lanvebex.cv.security.indexed.v1.strategy.Lenient;
import com.lanvebex.cv.security.indexed.v1.strategy.MaybeNoMaybeYes;
import com.lanvebex.cv.security.indexed.v1.strategy.MaybeNoYesMaybeYes;
import com.lanvebex.cv.security.indexed.v1.strategy.OOTB;
import com.lanvebex.cv.security.indexed.v1.strategy.Off;
import com.lanvebex.cv.security.indexed.v1.strategy.Strategy;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public final class IndexedSecurityV1 extends IndexedSecurity {

	/**
	 * Has no initializer: it is set during the super constructor, and an initializer would run
	 * after that and replace the value with null.
	 */
	private Strategy strategy;

	public IndexedSecurityV1(IndexedSecurityEnum securityEnum, String indexedSecurityQuery) {
		super(securityEnum, indexedSecurityQuery);
	}

	@Override
	protected void initStrategy(IndexedSecurityEnum securityEnum) {
		// Every enabled mode has a branch here, so strategy is never null after construction; an
		// enabled constant added without a branch would leave it null.
		if (IndexedSecurityEnum.LENIENT.equals(securityEnum)) {
			this.strategy = new Lenient(indexedSecurityQuery);
		} else if (IndexedSecurityEnum.POSTPROCESS_MAYBENO_MAYBEYES.equals(securityEnum)) {
			this.strategy = new MaybeNoMaybeYes(indexedSecurityQuery);
		} else if (IndexedSecurityEnum.POSTPROCESS_MAYBENO_YES_MAYBEYES.equals(securityEnum)) {
			this.strategy = new MaybeNoYesMaybeYes(indexedSecurityQuery);
		} else if (IndexedSecurityEnum.OOTB.equals(securityEnum)) {
			this.strategy = new OOTB(indexedSecurityQuery);
		}

	}

	@Override
	protected void disableStrategy() {
		this.strategy = new Off();
	}

	public String buildNoPostProcessQuery(SearchQuery query, String baseQuery) {
		return this.strategy.buildNoPostProcessQuery(query, baseQuery);
	}

	public String buildWithPostProcessQuery(SearchQuery query, String baseQuery) {
		return this.strategy.buildWithPostProcessQuery(query, baseQuery);
	}

	@Override
	public String buildSecuredQuery(SearchQuery query, String baseQuery) {
		return this.strategy.buildSecuredQuery(query, baseQuery);
	}

	@Override
	public IndexedSecurityV1 getIndexedSecurityV1() {
		return this;
	}


}
