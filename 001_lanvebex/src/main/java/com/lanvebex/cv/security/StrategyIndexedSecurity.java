/*
 * Base contract: four security query strings that subclasses set, and two expression builders.
 */
package com.lanvebex.cv.security;

abstract class StrategyIndexedSecurity {
	protected String qNo,qNotNo,qNoMaybeNo,qYes; 
	public abstract String buildWithPostProcessQuery(String relInnerJoin);
	public abstract String buildNoPostProcessQuery(String relInnerJoin);
}
