/*
 * Base for navigation steps that follow semantic relations. It builds quoted OR filters over
 * relation attributes and parses a path result into relations. It drops relations that fail to
 * parse or miss an active filter, and records on a hit which filter values matched. A filter list
 * counts as active when it is non-empty, and the same four lists (role, semantics, sr_id,
 * appindex) drive both postFilterPathSR and addSRMatches. Query-based post-filtering is off:
 * buildPostFilterQuery yields null and getPostFilterMetaList returns its argument unchanged.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.federated_search.navigate_utils.ParsedNavigatePrimitiveSR;
import com.lanvebex.search.index.helper.StructureNavigation;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class NavigatePrimitiveSR extends NavigatePrimitive {
    /**
     * Same object as the base pnp field, kept with its SR type so subclasses need no cast.
     */
    public final ParsedNavigatePrimitiveSR pnps;


    protected NavigatePrimitiveSR(ParsedNavigatePrimitiveSR pnps)
    {
        super(pnps);
        this.pnps = pnps;
    }


    /**
     * Adds one NavMatch per active filter, holding the relation's own value for that attribute and
     * this primitive's name. Inactive filters add nothing, so a hit gains zero to four matches and
     * is returned for chaining.
     */
    protected final NavHit addSRMatches(NavHit hit,StructureNavigation.ParsedSemanticRelation psr)
    {

        if (! filter.pnf.role.isEmpty())
        {
            NavMatch match = new NavMatch("role", psr.sr.role, getName());
            hit.matches.add(match);
        }

        if (! filter.pnf.semantics.isEmpty())
        {
            NavMatch match = new NavMatch("semantics", psr.sr.category, getName());
            hit.matches.add(match);
        }

        if ( ! filter.pnf.sr_id.isEmpty())
        {
            NavMatch match = new NavMatch("sr_id", psr.sr.idRel, getName());
            hit.matches.add(match);
        }

        if ( ! filter.pnf.appindex.isEmpty())
        {
            NavMatch match = new NavMatch("app_index", psr.sr.appIndex, getName());
            hit.matches.add(match);
        }

        return hit;
    }





    /**
     * Each value is mapped through StructureNavigation.getSRFilter for the given attribute,
     * quoted, and joined with OR. Two values give ("x" OR "y"), where x and y are the mapped
     * forms. An empty list yields ().
     */
    protected static String buildQueryFilter(StructureNavigation.SRAttribute type,List<String> filters)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        Iterator<String> it = filters.iterator();
        while (it.hasNext())
        {
            sb.append("\"");
            sb.append(StructureNavigation.getSRFilter(type, it.next()));
            sb.append("\"");
            if (it.hasNext())
                sb.append(" OR ");
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String buildPostFilterQuery(List<ExtendedHit> toFilter) {
        return  null;
    }

    @Override
    public final <COL extends Collection<String>> COL getPostFilterMetaList(COL cclist) {
        return cclist;
    }

    /**
     * Removal goes through the iterator so the list can shrink while it is walked. The returned
     * list is the parsed list itself and may be empty.
     */
    protected List<StructureNavigation.ParsedSemanticRelation> postFilterPathSR(String path)
    {
        List<StructureNavigation.ParsedSemanticRelation> all = StructureNavigation.parseCvResult(path);

        Iterator<StructureNavigation.ParsedSemanticRelation> it = all.iterator();
        while ( it.hasNext() )
        {
            StructureNavigation.ParsedSemanticRelation sr = it.next();
            // Relations with parse errors are logged at debug level and dropped before any filter
            // check.
            if ( ! sr.errors.isEmpty())
            {
                NavigateLoggers.PRIMITIVE_SR.debug("[NAVIGATE] SR parsing failed.");
                for ( Exception e : sr.errors )
                    NavigateLoggers.PRIMITIVE_SR.debug("[NAVIGATE] " + e.toString());

                it.remove();
                continue;
            }

            if (! filter.pnf.role.isEmpty())
            {
                String tmp = sr.sr.role;
                // An empty attribute never passes an active filter, even when the filter list
                // holds an empty string.
                if (tmp.equals("") || ! filter.pnf.role.contains(tmp))
                {
                    it.remove();
                    // The continue is needed: a second it.remove() on the same element would throw
                    // IllegalStateException.
                    continue;
                }
            }

            if (! filter.pnf.semantics.isEmpty())
            {
                String tmp = sr.sr.category;
                if (tmp.equals("") || ! filter.pnf.semantics.contains(tmp))
                {
                    it.remove();
                    continue;
                }
            }

            if ( ! filter.pnf.sr_id.isEmpty())
            {
                String tmp = sr.sr.idRel;
                if (tmp.equals("") || ! filter.pnf.sr_id.contains(tmp))
                {
                    it.remove();
                    continue;
                }
            }

            if ( ! filter.pnf.appindex.isEmpty())
            {
                String tmp = sr.sr.appIndex;
                if (tmp.equals("") || ! filter.pnf.appindex.contains(tmp))
                {
                    it.remove();
                    continue;
                }
            }
        }

        return all;
    }



}
