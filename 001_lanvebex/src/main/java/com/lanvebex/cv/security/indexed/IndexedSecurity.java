/*
 * Stores the indexed-security mode and the security query, then lets the subclass set itself up.
 * The constructor calls initStrategy when the mode is enabled and disableStrategy otherwise, so
 * this runs before the subclass constructor body. buildSecuredQuery and getIndexedSecurityV1 are
 * left to subclasses.
 */
package com.lanvebex.cv.security.indexed;

import com.lanvebex.cv.security.indexed.v1.IndexedSecurityV1;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public abstract class IndexedSecurity {

	protected final IndexedSecurityEnum indexedSecurityEnum;
	protected final String indexedSecurityQuery;

	public IndexedSecurity(IndexedSecurityEnum indexedSecurityEnum, String indexedSecurityQuery) {
		this.indexedSecurityEnum = indexedSecurityEnum;
		this.indexedSecurityQuery = indexedSecurityQuery;

		if (indexedSecurityEnum.isIndexedSecurityEnabled()) {
			this.initStrategy(indexedSecurityEnum);
		} else {
			this.disableStrategy();
		}

	}

	protected abstract void initStrategy(IndexedSecurityEnum securityEnum);

	protected abstract void disableStrategy();

	public abstract String buildSecuredQuery(SearchQuery query, String baseQuery);

	public abstract IndexedSecurityV1 getIndexedSecurityV1();

	/**
	 * True for every mode except OFF, the same test that chose the setup path in the constructor.
	 */
	public boolean useIndexedSecurity() {
		return this.indexedSecurityEnum.isIndexedSecurityEnabled();
	}

	public IndexedSecurityEnum getIndexedSecurityEnum() {
		return indexedSecurityEnum;
	}

	public String getIndexedSecurityQuery() {
		return indexedSecurityQuery;
	}



}
