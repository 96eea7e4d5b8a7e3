/*
 * Maps a version constant to the IndexedSecurity subclass it builds: ONE gives IndexedSecurityV1
 * and TWO gives IndexedSecurityV2. Each is passed the mode and the security query unchanged, so
 * callers pick the implementation without naming its class.
 */
package com.lanvebex.cv.security.indexed;

import com.lanvebex.cv.security.indexed.v1.IndexedSecurityV1;
import com.lanvebex.cv.security.indexed.v2.IndexedSecurityV2;

public enum IndexedSecurityVersion {
	ONE {
		@Override
		public IndexedSecurity buildIndexedSecurity(IndexedSecurityEnum securityEnum,
				String indexedSecurityQuery) {
			return new IndexedSecurityV1(securityEnum, indexedSecurityQuery);
		}
	},
	TWO {
		@Override
		public IndexedSecurity buildIndexedSecurity(IndexedSecurityEnum securityEnum,
				String indexedSecurityQuery) {
			return new IndexedSecurityV2(securityEnum, indexedSecurityQuery);
		}
	};

	public abstract IndexedSecurity buildIndexedSecurity(
			IndexedSecurityEnum securityEnum, String indexedSecurityQuery);
}
