/*
 * Pairs a file type with the URL returned for it; a null type marks it invalid, and getTypeName
 * must not be called then.
 */
package com.lanvebex.cv.fcs;

import com.lanvebex.federated_search.utils.StringUtils;

public class TypeURL {
	private final FileType type;
	private final String url;

	public TypeURL(FileType type, String url) {
		this.type = type;
		this.url = url;
	}
	public boolean isValid() {
		return type != null;
	}
	public final String getTypeName() {
		return type.name;
	}
	
	public final boolean hasURL() {
		return !StringUtils.isNullOrEmpty(url);
	}
	
	public final String getURL() {
		return url;
	}
	
}
