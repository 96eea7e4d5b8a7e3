/*
 * Lists the query types the servlet accepts by exact constant name. Each type carries a Version,
 * and isSupported delegates the check to it.
 */
package com.lanvebex.cv.query;

public enum AvailableQuery {
	available(Version.V6R2015X),
	expand(Version.V6R2015X),
	search(Version.V6R2015X),
	federatedsearch(Version.V6R2015X);
	
	private Version version;
	private AvailableQuery(Version version) {
		this.version = version;
	}
	
	public boolean isSupported(Version version) {
		return this.version.isSupported(version);
	}
	
	public Version getVersion() {
		return version;
	}
}
