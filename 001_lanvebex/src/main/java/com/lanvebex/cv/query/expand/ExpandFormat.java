/*
 * Declares the output formats an expand result can take; JSON is the only one.
 */
package com.lanvebex.cv.query.expand;

public enum  ExpandFormat {
    json
}
