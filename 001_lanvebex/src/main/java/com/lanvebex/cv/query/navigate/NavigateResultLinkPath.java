/*
 * A PATH-type link result built from a semantic-relation hit. It copies role, category, relation
 * id and app index, and records each path element's physical id as a link id. Its key combines
 * these, so results for the same id but different relations stay separate in appendTo's map.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.search.index.helper.SemanticRelation;

public class NavigateResultLinkPath extends NavigateResultLink {

    public String role;
    public String semantics;
    public String srid;
    public String appIndex;

    public NavigateResultLinkPath(NavHitSR hit, NavigateResult navRes, boolean populateParents) {
        super(hit, navRes, NavHit.HitType.PATH, populateParents);

        role = hit.pathSR.sr.role;
        semantics = hit.pathSR.sr.category;
        srid = hit.pathSR.sr.idRel;
        appIndex = hit.pathSR.sr.appIndex;

        for (SemanticRelation.SemanticRelationElement element : hit.pathSR.sr.pathElements) {
            linkIds.add(element.phyid);
        }

    }

    /**
     * Copies the relation fields; the link ids come through the parent copy.
     */
    private NavigateResultLinkPath(NavigateResultLinkPath cur, String startid) {
        super(cur, startid);
        this.role = cur.role;
        this.semantics = cur.semantics;
        this.srid = cur.srid;
        this.appIndex = cur.appIndex;
    }

    @Override
    public NavigateResult getCopyWithOnlyParentPathsForRootID(String startid) {
        return new NavigateResultLinkPath(this, startid);
    }

    /**
     * Example: id o, role R, semantics S, srid P and links [a, b] give o,R,S,P,ab. The link ids
     * are joined with no separator.
     */
    @Override
    public String getKey(){
        StringBuilder strb = new StringBuilder();
        strb.append(id);
        strb.append(","+role);
        strb.append(","+semantics);
        strb.append(","+srid+",");
        for(String linkId: linkIds){
            strb.append(linkId);
        }
        return strb.toString();
    }
    
    

}
