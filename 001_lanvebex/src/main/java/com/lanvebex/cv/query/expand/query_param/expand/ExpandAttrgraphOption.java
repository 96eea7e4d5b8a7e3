/*
 * Holds the flags and the PGP selection list for an attribute-graph expansion, with defaults set
 * in the field initialisers; its check accepts every combination.
 */
package com.lanvebex.cv.query.expand.query_param.expand;

import com.lanvebex.cv.exception.InvalidQueryParameterException;

import java.util.Collections;
import java.util.List;

public class ExpandAttrgraphOption {

    public boolean riipath = false;
    public boolean ignoreInvalid = true;
    public boolean getMaterials = false;
    public List<String> selectPGP = Collections.emptyList();

    public void check(final long id) throws InvalidQueryParameterException {
        // Nothing to check
    }
}
