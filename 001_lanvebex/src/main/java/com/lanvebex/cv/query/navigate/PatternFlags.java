/*
 * An empty class: it declares no fields, methods or constructors.
 */
package com.lanvebex.cv.query.navigate;

@SuppressWarnings("serial")
public class PatternFlags {
}
