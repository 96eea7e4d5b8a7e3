/*
 * Makes the attrgraph parameter for progressive expand create a ProgressiveExpandAttrgraphOption
 * as its option object, and offers a typed accessor for that option.
 */
package com.lanvebex.cv.query.expand.query_param.progressive_expand;

import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphParam;

public class ProgressiveExpandAttrgraphParam extends Expand3DAttrgraphParam {

    public ProgressiveExpandAttrgraphParam() {
        this("");
    }

    public ProgressiveExpandAttrgraphParam(String prefix) {
        super(prefix);
    }

    @Override
    protected ExpandAttrgraphOption initOption() {
        return new ProgressiveExpandAttrgraphOption();
    }
    /**
     * The cast holds because initOption returns this type; the assert only runs with assertions
     * enabled, otherwise a wrong type fails at the cast with ClassCastException.
     */
    public ProgressiveExpandAttrgraphOption getOptionProgressiveExpand() {
        assert(this.option instanceof ProgressiveExpandAttrgraphOption);
        return (ProgressiveExpandAttrgraphOption)this.option;
    }
}
