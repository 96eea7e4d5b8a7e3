/*
 * Holds a relationship step's direction, mode and rel-rel switch as given; of these, only mode
 * changes behaviour here, through isReturnLink.
 */
package com.lanvebex.federated_search.navigate_utils;

import com.lanvebex.cv.query.navigate.NavigateConstants;

/** Step across relationships, "to" or "from" the inputs; navigationRelRel also follows relations between relations. */
public class ParsedNavigateRelationship extends ParsedNavigatePrimitive {
    public final String direction;
    public final String mode;
    public final boolean navigationRelRel;

    public ParsedNavigateRelationship(String name, ParsedNavigateFilter filter, String direction, String mode, boolean navigationRelRel) {
        super(name, filter);
        this.direction = direction;
        this.mode = mode;
        this.navigationRelRel = navigationRelRel;
    }

    @Override
    public boolean isReturnLink() {
        // Only the return-relations mode yields links; any other mode, null included, gives false
        // because equals is called on the constant.
        return NavigateConstants.NAV_MODE_RETURN_REL.equals(mode);
    }
}
