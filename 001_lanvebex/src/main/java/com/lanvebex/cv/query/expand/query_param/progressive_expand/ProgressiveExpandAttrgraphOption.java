/*
 * Extends Expand3DAttrgraphOption with a single free-form text setting, advancedOptions, held as
 * given and exposed through a plain getter and setter.
 */
package com.lanvebex.cv.query.expand.query_param.progressive_expand;

import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphOption;

public class ProgressiveExpandAttrgraphOption extends Expand3DAttrgraphOption{

    private String advancedOptions;

    public void setAdvancedOptions (String advancedOptions) {
        this.advancedOptions = advancedOptions;
    }

    public String getAdvancedOptions () {
        return this.advancedOptions;
    }
}
