/*
 * Holds one node reached during navigation: its id, the root input ids it was reached from, its
 * hit type, the attribute matches gathered along the way and the parent paths leading to it. The
 * constructors cover a starting node, a step from a parent result through a NavHit, a
 * contained-in-path marker and a copy restricted to one root. appendTo merges results that share a
 * key into a map by growing the stored entry. equals and hashCode use only id, rootIds and type.
 */
package com.lanvebex.cv.query.navigate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class NavigateResult{

    public final String id;


    /**
     * These parent and cycle collections are mutable, and the copy constructor shares them by
     * reference with its source.
     */
    public List<String> immediateParentIds = new ArrayList<>();
    public Set<String> potentialCycleOrigins = new HashSet<>();

    public final Set<String> rootIds;
    public final NavHit.HitType type;
    public final List<List<NavMatch>> matchedAttributes;
    public final List<List<PathPart>> parentPaths;

    public List<String> complexOrderParentIds;
    /**
     * Used by SGI count only requests.
     */
    public int sgiCountsOnly;

    public boolean wasFetched = false;

    /**
     * The copy shares rootIds, the parent lists and matchedAttributes with sr as the same objects.
     * Only parentPaths is rebuilt, filtered to startid.
     */
    protected NavigateResult(NavigateResult sr, String startid) {
        this.id = sr.id;
        this.rootIds = sr.rootIds;
        this.type = sr.type;
        this.immediateParentIds = sr.immediateParentIds;
        this.potentialCycleOrigins = sr.potentialCycleOrigins;
        this.matchedAttributes = sr.matchedAttributes;
        this.complexOrderParentIds = sr.complexOrderParentIds;

        this.parentPaths = PathPart.filterPaths(sr.parentPaths, startid);

        this.sgiCountsOnly = sr.sgiCountsOnly;
    }

    // This result is very basic and says that this id is contained it this path
    public NavigateResult(String srid, NavigateResult cur, NavHit.HitType srtype) {
        id = srid;
        type = srtype;
        rootIds = cur.rootIds;
        // Takes whichever root the set iterator yields first. cur.rootIds must be non-empty, or
        // next throws NoSuchElementException.
        String firstId = cur.rootIds.iterator().next();
        parentPaths = PathPart.filterPaths(cur.parentPaths, firstId);
        matchedAttributes = new ArrayList<>();

        // Keep track of the real parent
        immediateParentIds.add(cur.id);
    }

    // This result is very basic and just retain the starting id
    public NavigateResult(String startid) {
        id = startid;
        type = NavHit.HitType.REGULAR;
        // A start node is its own only root and has no parent paths.
        rootIds = new HashSet<>(Arrays.asList(startid));
        parentPaths = new ArrayList<>();
        matchedAttributes = new ArrayList<>();
    }

    public NavigateResult(NavHit navHit, NavigateResult navRes, NavHit.HitType type, boolean populateParents) {
        // rootIds is copied here, so later merges into this result leave navRes's roots unchanged.
        rootIds = new HashSet<>(navRes.rootIds);

        id = navHit.id;
        this.type = type;
        matchedAttributes = new ArrayList<>(navRes.matchedAttributes);
        if (!navHit.matches.isEmpty()) {
            matchedAttributes.add(navHit.matches);
        }
        // When populateParents is false, the result carries no paths, although the immediate
        // parent is still recorded.
        if (populateParents) {
            parentPaths = PathPart.extendPaths(navRes.parentPaths, navRes.id, navHit.matches);
        } else {
            parentPaths = new ArrayList<>();
        }

        // Keep track of the real parent
        immediateParentIds.add(navRes.id);
        complexOrderParentIds = navRes.complexOrderParentIds;
    }

    public String getKey(){
        return id;
    }
    
    public boolean postFilterFromValidIds(Set<String> validIds){
        return validIds.contains(id);
    }
    
    public NavigateResult getCopyWithOnlyParentPathsForRootID(String startid) {
        return new NavigateResult(this, startid);
    }

    /**
     * rootIds is a set, so roots are unioned. The parent ids and paths are lists, so repeats
     * accumulate. The other result's type and matches are not carried over.
     */
    private void merge(NavigateResult other) {
        rootIds.addAll(other.rootIds);

        immediateParentIds.addAll(other.immediateParentIds);
        parentPaths.addAll(other.parentPaths);
    }
    
    /**
     * The first result for a key is stored as is, and later ones are merged into that stored
     * object, so it is mutated in place.
     */
    public void appendTo(Map<String, NavigateResult> out) {
        if (out.containsKey(getKey())) {
            out.get(getKey()).merge(this);
            return;
        }

        out.put(getKey(), this);
    }
    
    public static void appendTo(Collection<NavigateResult> results, Map<String, NavigateResult> out) {
        for (NavigateResult result : results) {
            result.appendTo(out);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, rootIds, type);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        NavigateResult other = (NavigateResult) obj;
        return Objects.equals(id, other.id) && Objects.equals(rootIds, other.rootIds) && Objects.equals(type, other.type);
    }
    
    @Override
    public String toString() {
        // Example: type REGULAR with roots {a, b} prints REGULAR[a,b], in set iteration order.
        StringBuilder bld = new StringBuilder();
        String delim = type.name() + "[";
        for (String s:rootIds){
            bld.append(delim).append(s);
            delim = ",";
        }
        return bld.append("]").toString();
    }
}
