/*
 * Copies resolved URLs onto buffered expand hits as attributes named by their file type.
 */
package com.lanvebex.cv.fcs.functor;

import com.lanvebex.cv.fcs.TypeURL;
import com.lanvebex.cv.query.expand.ExpandProcessorJSON.JSONHit;

import java.util.List;

public final class ExpandFunctor implements ComputeFunctorInterface {
    private final List<JSONHit> jsonHitBoBuffer;

    public ExpandFunctor(final List<JSONHit> jsonHitBoBuffer) {
        this.jsonHitBoBuffer = jsonHitBoBuffer;
    }

    @Override
    public void process(final int indexHit, final TypeURL typeURL) {
        // Types without a URL leave the hit untouched; indexHit must be a valid position in the
        // buffer.
        if (typeURL.hasURL())
            jsonHitBoBuffer.get(indexHit).addAttribute(typeURL.getTypeName(), typeURL.getURL());
    }
}
