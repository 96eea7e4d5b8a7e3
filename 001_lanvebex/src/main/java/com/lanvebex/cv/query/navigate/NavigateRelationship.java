/*
 * Handles one relationship step of a navigation pattern. It builds the query text that finds
 * relationships attached to a set of input physical ids, lists the meta fields those hits must
 * carry, and turns each hit into a NavHit that is passed to a processor under the parent id and
 * under the hit's own id. pnr.direction picks which end is matched against the inputs and which
 * end is the next object. pnr.mode picks whether the kept id is that far object or the
 * relationship itself. pnr.navigationRelRel widens each end lookup to the rel-to-rel fields. When
 * object type or object attribute filters are set, mustPostFilter requests a second query over the
 * far ends.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.federated_search.navigate_utils.ParsedNavigateFilter;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateRelationship;
import com.lanvebex.misc.CloudViewName;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.matrixone.search.index.impl.IndexingUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NavigateRelationship extends NavigatePrimitive {
    /**
     * Always null; the values actually used come from pnr.mode and pnr.direction.
     */
    @Deprecated
    public final static String mode = null;
    @Deprecated
    public final static String direction = null;

    public final ParsedNavigateRelationship pnr;

    public NavigateRelationship(ParsedNavigateRelationship pnr) {
        super(pnr);
        this.pnr = pnr;
    }

    protected String buildInputQuery(Collection<String> phyids) {
        return super.buildInputQuery(phyids, true);
    }

    /**
     * Builds two branches joined by BOR. The first finds relationships whose input-side end is in
     * the ids; the second finds inputs that are relationships themselves. Example for direction
     * "from", no rel-rel and empty filters: ((TO_PHYSICALID field:ids)) BOR ((physicalid:ids) AND
     * (mxobjecttype:RELATIONSHIP)).
     */
    @Override
    public String buildQuery(Collection<String> phyids) {
        StringBuilder qs = new StringBuilder();

        String idsquery = buildInputQuery(phyids);

        qs.append("(");

        // Find relations to phyids
        // and this query might stop there at the next step
        qs.append("(");

        // With rel-to-rel navigation, an extra group opens so that the object-end clause and the
        // rel-end clause below are ORed together and closed as one unit.
        if (pnr.navigationRelRel)
            qs.append("(");

        // Direction "from" matches the inputs against the relation's to-end, and "to" matches them
        // against the from-end. The opposite end is then the next object.
        switch (pnr.direction) {
            case "from":
                qs.append(CloudViewName.TO_PHYSICALID);
                break;
            case "to":
                qs.append(CloudViewName.FROM_PHYSICALID);
                break;
        }
        qs.append(":");
        qs.append(idsquery);
        qs.append(")");

        if (pnr.navigationRelRel) {
            qs.append(" OR ");
            qs.append("(");
            switch (pnr.direction) {
                case "from":
                    qs.append(CloudViewName.TO_REL_PHYSICALID);
                    break;
                case "to":
                    qs.append(CloudViewName.FROM_REL_PHYSICALID);
                    break;
            }
            qs.append(":");
            qs.append(idsquery);
            qs.append(")");
            qs.append(")");
        }

        // Filter on the relation
        if (!filter.pnf.rel_type.isEmpty()) {
            qs.append(" AND ");
            qs.append(buildQueryTypeFilter("reltypes", filter.pnf.rel_type));
        }

        if (!filter.pnf.rel_attrs.isEmpty()) {
            qs.append(" AND ");
            qs.append(buildQueryAttrFilter(filter.pnf.rel_attrs));
        }
        // Closes the first branch. The relationship type and attribute filters restrict only this
        // branch, and the BOR branch repeats the type filter but not the attribute filter.
        qs.append(")");

        // OR match the input ids that are relationships themselves
        qs.append(" BOR ");
        qs.append("(");
        qs.append("(");
        qs.append("physicalid");
        qs.append(":");
        qs.append(idsquery);
        qs.append(")");

        // Filter on the relation type
        if (!filter.pnf.rel_type.isEmpty()) {
            qs.append(" AND ");
            qs.append(buildQueryTypeFilter("reltypes", filter.pnf.rel_type));
        }

        // Keep only relationship objects
        qs.append(" AND ");
        qs.append("(");
        qs.append("mxobjecttype");
        qs.append(":");
        qs.append("RELATIONSHIP");
        qs.append(")");
        qs.append(")");

        return qs.toString();
    }

    @Override
    public <COL extends Collection<String>> COL getMetaList(COL metalist) {
        metalist.add("mxobjecttype");
        // Navigate
        metalist.add("physicalid");
        metalist.add(CloudViewName.FROM_PHYSICALID);
        metalist.add(CloudViewName.TO_PHYSICALID);

        if (pnr.navigationRelRel) {
            metalist.add(CloudViewName.FROM_REL_PHYSICALID);
            metalist.add(CloudViewName.TO_REL_PHYSICALID);
        }

        // Filter
        if (!filter.pnf.rel_type.isEmpty() || !filter.pnf.bo_type.isEmpty())
            metalist.add("flattenedtaxonomies");

        if (!filter.pnf.rel_attrs.isEmpty())
            metalist.addAll(NavigateFilter.extractAttributesFields(filter.pnf.rel_attrs, metalist));

        return metalist;
    }

    /**
     * Turns one search hit into a NavHit and passes it to the processor under the parent id and
     * the hit's own id. Hits with no kept id, or with unusable ends, return the processor
     * untouched.
     */
    @Override
    public <Processor extends YesHitProcessor> Processor addYesHit(Hit cur, Processor processor) {

        // Find parents Id
        Meta curParent = null;
        // The parent is the end that buildQuery matched against the inputs: the to-end for "from"
        // and the from-end for "to". Under rel-to-rel navigation, the rel field is the fallback
        // when the object field is absent.
        switch (pnr.direction) {
            case "from":
                Meta to = cur.getMeta(CloudViewName.TO_PHYSICALID);
                if (pnr.navigationRelRel && to == null ) to = cur.getMeta(CloudViewName.TO_REL_PHYSICALID);
                curParent = to;
                break;
            case "to":
                Meta from = cur.getMeta(CloudViewName.FROM_PHYSICALID);
                if (pnr.navigationRelRel && from == null) from = cur.getMeta(CloudViewName.FROM_REL_PHYSICALID);
                curParent = from;
                break;
        }
        String parentPhyId = null;
        if (curParent != null) {
            List<MetaValue> parentValues = curParent.getValues();
            // A parent id is taken only when the meta holds exactly one value. Otherwise
            // parentPhyId stays null and that processYesHit call is skipped.
            if (!parentValues.isEmpty() && parentValues.size() == 1) {
                parentPhyId = parentValues.get(0).getStringValue();
            }
        }
        // The hit's own physicalid is read the same way, taken only when it has exactly one value.
        // For hits from the BOR branch this is the input id itself.
        Meta phys = cur.getMeta("physicalid");
        String curPhyId = null;
        if (phys != null) {
            List<MetaValue> metavalues = phys.getValues();
            if (!metavalues.isEmpty() && metavalues.size() == 1) {
                curPhyId = metavalues.get(0).getStringValue();
            }
        }

        // Find the physicalid to keep in the results
        Meta curKeep = null;
        // In the stop_at_* modes the kept id is the end opposite the input: the from-end for
        // "from" and the to-end for "to". In stop_at_rel and return_rel it is the relationship's
        // physicalid. Any other mode leaves curKeep null.
        switch (pnr.direction) {
            case "from":
                switch (pnr.mode) {
                    //In that mode, if we have the relation, we want the BO
                    case "stop_at_bo":
                    case "stop_at_origin":
                    case "stop_at_destination":
                        Meta end = cur.getMeta(CloudViewName.FROM_PHYSICALID);
                        if (pnr.navigationRelRel && end == null) end = cur.getMeta(CloudViewName.FROM_REL_PHYSICALID);
                        curKeep = end;
                        break;
                    //In that mode, we want the relation
                    case "stop_at_rel":
                    case "return_rel":
                        curKeep = cur.getMeta("physicalid");
                        break;
                }
                break;
            case "to":
                switch (pnr.mode) {
                    //In that mode, if we have the relation, we want the BO
                    case "stop_at_bo":
                    case "stop_at_origin":
                    case "stop_at_destination":
                        Meta end = cur.getMeta(CloudViewName.TO_PHYSICALID);
                        if (pnr.navigationRelRel && end == null) end = cur.getMeta(CloudViewName.TO_REL_PHYSICALID);

                        curKeep = end;
                        break;
                    //In that mode, we want the relation
                    case "stop_at_rel":
                    case "return_rel":
                        curKeep = cur.getMeta("physicalid");
                        break;
                }
                break;
        }

        // No kept id means the hit is dropped without reaching the processor.
        if (curKeep == null) {
            return processor;
        }
        String idToKeep = curKeep.getStringValue();

        NavHit nHit;
        // return_rel needs both ends present. Under rel-to-rel navigation one end is read from its
        // relationship field when its object end is absent, depending on direction.
        if (pnr.mode.equals("return_rel")) {
            Meta subrel = cur.getMeta(CloudViewName.TO_PHYSICALID);
            Meta objrel = cur.getMeta(CloudViewName.FROM_PHYSICALID);
            if(pnr.navigationRelRel){
                if(pnr.direction.equals("to")) { if (subrel == null) subrel = cur.getMeta(CloudViewName.TO_REL_PHYSICALID); }
                else if (objrel == null) objrel = cur.getMeta(CloudViewName.FROM_REL_PHYSICALID);
            }
            // If either end is still missing after the fallback, the hit is dropped.
            if (subrel == null || objrel == null) {
                return processor;
            }
            // NavHitRel carries the kept id plus the to-end and from-end values, in that order.
            nHit = new NavHitRel(idToKeep, subrel.getStringValue(), objrel.getStringValue());
        } else {
            // Without rel-to-rel navigation, a hit with exactly one end present is dropped.
            // Example: to present and from null gives subrel != objrel, so it returns; both null
            // passes, because null == null.
            if (!pnr.navigationRelRel) {
                Meta subrel = cur.getMeta(CloudViewName.TO_PHYSICALID);
                Meta objrel = cur.getMeta(CloudViewName.FROM_PHYSICALID);
                if (subrel == null || objrel == null) {
                    if (subrel != objrel) {
                        return processor;
                    }
                }
            }
            nHit = new NavHit(idToKeep);
        }

        // The bo_type check casts cur to ExtendedHit to read its type lineage. A match entry is
        // added even when nothing matched, as noMatchFound.
        if (!filter.pnf.bo_type.isEmpty()) {
            ExtendedHit eHit = (ExtendedHit) cur;
            List<String> stringValues = eHit.getTypeLineage();
            NavMatch nMatch = buildTypeMatch(stringValues, "bo_type", filter.pnf.bo_type);
            nHit.matches.add(nMatch);
        }

        // flattenedtaxonomies is read without a null check. getMetaList requests it whenever
        // rel_type is non-empty.
        if (!filter.pnf.rel_type.isEmpty()) {
            Meta flattened = cur.getMeta("flattenedtaxonomies");
            List<String> stringValues = flattened.getStringValues();
            NavMatch nMatch = buildTypeMatch(stringValues, "rel_type", filter.pnf.rel_type);
            nHit.matches.add(nMatch);
        }

        // We have our nav hit add it to both object so that next step can retrieve it
        if (parentPhyId != null) processor.processYesHit(parentPhyId, nHit);
        if (curPhyId != null) processor.processYesHit(curPhyId, nHit);

        return processor;
    }

    /**
     * Returns the first filter type, in filter order, whose types/ or reltypes/ form equals any
     * hit value, with slashes unescaped. Example: types [A, B] and values [types/B, types/A]
     * return A, because the outer loop runs over the filter types.
     */
    private NavMatch buildTypeMatch(List<String> stringValues, String pattern, List<String> types) {
        // not optimum, n^2,
        for (String type : types) {
            for (String gotvalue : stringValues) {
                if (gotvalue.equals("types/" + type) || gotvalue.equals("reltypes/" + type)) {
                    return new NavMatch(pattern, IndexingUtils.unEscapeSlash(type), getName());
                }
            }
        }
        // no hit
        return new NavMatch(pattern, "noMatchFound", getName());
    }

    /**
     * Example: header reltypes and types [X, Y] give (flattenedtaxonomies:("reltypes/X" BOR
     * "reltypes/Y")). Callers pass only non-empty lists.
     */
    private static String buildQueryTypeFilter(String header, List<String> types) {
        StringBuilder rTypes = new StringBuilder();
        rTypes.append("(");

        rTypes.append("flattenedtaxonomies");
        rTypes.append(":");

        rTypes.append("(");
        for (Iterator<String> iterator = types.iterator(); iterator.hasNext(); ) {
            rTypes.append("\"");
            rTypes.append(header);
            rTypes.append("/");
            rTypes.append(iterator.next());
            rTypes.append("\"");
            if (iterator.hasNext()) {
                rTypes.append(" BOR ");
            }
        }

        rTypes.append(")");

        rTypes.append(")");
        return rTypes.toString();
    }

    /**
     * ANDs the name:value pairs inside each attribute group and ORs the groups. Example: groups
     * {a=1, b=2} and {c=3} give (((a:"1") AND (b:"2")) OR ((c:"3"))). Names go through
     * escapeFieldName; values are placed between quotes as given.
     */
    private static String buildQueryAttrFilter(Iterable<ParsedNavigateFilter.Attributes> rel_attrs) {
        StringBuilder result = new StringBuilder();
        result.append("(");

        for (Iterator<ParsedNavigateFilter.Attributes> iterator = rel_attrs.iterator(); iterator.hasNext(); ) {
            result.append("(");

            ParsedNavigateFilter.Attributes curattr = iterator.next();

            String and = "";
            for (int i = 0; i < curattr.size(); i++) {
                result.append(and);
                result.append("(");
                result.append(CloudViewName.escapeFieldName(curattr.attrName(i)));
                result.append(":");
                result.append("\"");
                result.append(curattr.attrValue(i));
                result.append("\"");
                result.append(")");

                and = " AND ";
            }

            result.append(")");

            if (iterator.hasNext())
                result.append(" OR ");
        }
        result.append(")");
        return result.toString();
    }

    /**
     * Only object-side filters trigger the second query, since the relationship filters are
     * already part of buildQuery.
     */
    @Override
    public boolean mustPostFilter() {
        return !filter.pnf.bo_type.isEmpty() || !filter.pnf.bo_attrs.isEmpty();
    }

    /**
     * Collects the far-end id of each hit: the to-end for direction "to" and the from-end
     * otherwise. The ids are deduplicated in a set, and hits lacking that meta are skipped. The
     * query then restricts physicalid to those ids, ANDed with the object type and attribute
     * filters.
     */
    @Override
    public String buildPostFilterQuery(List<ExtendedHit> hits) {
        StringBuilder qs = new StringBuilder();

        Set<String> rIds = new HashSet<>();
        for (Hit hit : hits) {
            if (pnr.direction.equals("to")) {
                Meta m = hit.getMeta(CloudViewName.TO_PHYSICALID);
                if(m!=null)
                    rIds.add(m.getStringValue());
            } else {
                Meta m = hit.getMeta(CloudViewName.FROM_PHYSICALID);
                if(m!=null)
                    rIds.add(m.getStringValue());
            }
        }

        qs.append("(");
        qs.append("physicalid");
        qs.append(":");
        qs.append(buildInputQuery(rIds));
        qs.append(")");

        if (!filter.pnf.bo_type.isEmpty()) {
            qs.append(" AND ");
            qs.append(buildQueryTypeFilter("types", filter.pnf.bo_type));
        }

        if (!filter.pnf.bo_attrs.isEmpty()) {
            qs.append(" AND ");
            qs.append(buildQueryAttrFilter(filter.pnf.bo_attrs));
        }

        return qs.toString();
    }

    @Override
    public <COL extends Collection<String>> COL getPostFilterMetaList(COL out) {
        // Will be use in post filter query
        out.add("physicalid");
        out.add("flattenedtaxonomies");
        if (!filter.pnf.bo_attrs.isEmpty()) {
            NavigateFilter.extractAttributesFields(filter.pnf.bo_attrs, out);
        }

        return out;
    }

    @Override
    public String getDirection() {
        return pnr.direction;
    }

}
