/*
 * Lists the indexed-security modes, each flagged enabled or not; only OFF is disabled, and the
 * flag picks IndexedSecurity's setup path.
 */
package com.lanvebex.cv.security.indexed;

public enum IndexedSecurityEnum {

	OFF(false),
	OOTB(true),
	LENIENT(true),
	POSTPROCESS_MAYBENO_MAYBEYES(true),
	POSTPROCESS_MAYBENO_YES_MAYBEYES(true);

	private final boolean indexedSecurityEnabled;

	IndexedSecurityEnum(boolean indexedSecurityEnabled) {
		this.indexedSecurityEnabled = indexedSecurityEnabled;
	}

	final boolean isIndexedSecurityEnabled() {
		return indexedSecurityEnabled;
	}


}
