/*
 * Lists the two dispatch strategies, selectable by constant name.
 */
package com.lanvebex.cv.cvsearchclient;

public enum CVDispatchStrategy {
	FRESHNESS_FIRST, FAIR_LOADBALANCING_NORETRY;
}
