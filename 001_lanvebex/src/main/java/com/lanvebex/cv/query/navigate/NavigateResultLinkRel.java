/*
 * Represents a relationship hit in a navigate result and also records the relationship's from and
 * to ids. Both public constructors add those two ids to linkIds. The private copy constructor
 * carries them over when getCopyWithOnlyParentPathsForRootID builds the copy for one root id.
 */
package com.lanvebex.cv.query.navigate;

/**
 * This class is used in order to represent meaningful rels in the case of return_rel being true.
 */
public class NavigateResultLinkRel extends NavigateResultLink {

    public String to;
    public String from;

    public NavigateResultLinkRel(NavHitRel rel, NavigateResult parent, boolean multipleParents) {
        super(rel, parent, NavHit.HitType.REL, multipleParents);
        this.to = rel.to;
        this.from = rel.from;
        this.linkIds.add(to);
        this.linkIds.add(from);
    }

    public NavigateResultLinkRel(String phyid, NavigateResult parent, String from, String to) {
        super(phyid, parent, NavHit.HitType.REL);
        this.to = to;
        this.from = from;
        this.linkIds.add(to);
        this.linkIds.add(from);
    }

    private NavigateResultLinkRel(NavigateResultLinkRel other, String rootId) {
        super(other, rootId);
        this.to = other.to;
        this.from = other.from;
    }

    @Override
    public NavigateResult getCopyWithOnlyParentPathsForRootID(String rootId) {
        return new NavigateResultLinkRel(this, rootId);
    }

    @Override
    public String getKey() {
        // The key joins id, to and from with a trailing space, so two rels sharing an id but
        // differing in either endpoint get distinct keys; for example id r1, to a, from b gives
        // "r1 a b ".
        return (id + " " + to + " " + from + " ");
    }
}
