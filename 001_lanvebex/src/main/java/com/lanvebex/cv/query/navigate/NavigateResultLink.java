/*
 * Extends a result with the ids of the elements linking it. After post-filtering, it counts as
 * valid only when its own id and every link id are in the valid set.
 */
package com.lanvebex.cv.query.navigate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public  abstract class NavigateResultLink extends NavigateResult {
    protected List<String> linkIds = new ArrayList<>();

    /**
     * The copy shares cur's linkIds list.
     */
    protected NavigateResultLink(NavigateResultLink cur, String startid) {
        super(cur, startid);
        this.linkIds = cur.linkIds;
    }

    public NavigateResultLink(NavHit navHit, NavigateResult navRes, NavHit.HitType type, boolean populateParents) {
        super(navHit, navRes, type, populateParents);
    }

    public List<String> getLinkIds() {
        return linkIds;
    }
    
    // This result is very basic and says that this id is contained it this path
    public NavigateResultLink(String srid, NavigateResult cur, NavHit.HitType srtype) {
        super(srid, cur, srtype);
    }
    
    /**
     * Example: id r, links [x, y] and validIds {r, x} give false, because y is missing.
     */
    @Override
    public boolean postFilterFromValidIds(Set<String> validIds){
        boolean valid = true;
        for (String id : getLinkIds()) {
            if (!validIds.contains(id)) {
                valid = false;
            }
        }
        if (!validIds.contains(id)) {
            valid = false;
        }
        return valid;
    }
    
}
