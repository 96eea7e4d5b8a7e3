/*
 * Lists the synthesis modes that select accepts; NONE is the initial value there.
 */
package com.lanvebex.cv.query.expand.query_param.expand;

public enum SynthesisMode { NONE, FLAT , OCCURRENCE};
