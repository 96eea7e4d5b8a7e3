/*
 * Callback receiving one resolved typed URL for a given hit index.
 */
package com.lanvebex.cv.fcs.functor;

import com.lanvebex.cv.fcs.TypeURL;

public interface ComputeFunctorInterface {
    void process(final int indexHit, final TypeURL typeURL);
}
