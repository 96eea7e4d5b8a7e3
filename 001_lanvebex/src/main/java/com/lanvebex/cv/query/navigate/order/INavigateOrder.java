package com.lanvebex.cv.query.navigate.order;

import com.lanvebex.cv.query.navigate.NavigatePattern;

/**
 * a navigate order is what maps the results of a navigation step to the next navigation step.
 */
public interface INavigateOrder {
	/**
	 * Resets the order so it can run from the start again.
	 */
	void spawn();
	/**
	 * If this is called, it means we have to change the pattern context.
	 * Return true when we can change the pattern context.
	 */
	boolean tick(NavigatePattern pattern);		
	/**
	 * True once the order has no steps left.
	 */
	boolean isDead();
}
