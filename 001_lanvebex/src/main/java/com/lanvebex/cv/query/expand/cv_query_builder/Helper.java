package com.lanvebex.cv.query.expand.cv_query_builder;

import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Attrgraph3D;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.SecuredGraph;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.volume.AndFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.volume.AssemblyShapeFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.volume.BoxFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.volume.NoFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.volume.OrFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.volume.RayFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.volume.ShapeFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.volume.SphereFilter;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.query.utils.RefineQuery;
import com.lanvebex.cv.query.utils.SingleQuery;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;

/**
 * Helper utility class for BuildQuery
 * @see BuildQuery
 */

public class Helper extends BuildQuery {

    /**
     * Build a subquery on physicalid
     * @param physicalid PhysicalID of object to search for
     * @param ellqlQuery StringBuilder to write to
     */
    public static void buildPhysicalID(String physicalid,
                                       StringBuilder ellqlQuery) {
        // Delegates without the availability clause.
        buildPhysicalID(physicalid, ellqlQuery, false);
    }

    /**
     * Build a subquery on physicalid
     * @param physicalid PhysicalID of object to search for
     * @param ellqlQuery StringBuilder to write to
     * @param withAvailability Add the availability security clause
     */
    public static void buildPhysicalID(String physicalid,
                                       StringBuilder ellqlQuery,
                                       boolean withAvailability) {
        // The #and( opened here is closed by the final ")" of the availability pattern appended
        // below, so both conditions must stay in step.
        if (withAvailability) {
            ellqlQuery.append("#and(");
        }
        
        // The id is lowercased and escaped before quoting; "ABC12" is matched as "abc12".
        ellqlQuery.append("#anumpattern{k=1}(sxiclass_nofacet_str_nofts_identifier,\"").append("physicalid").append("\",\"").append(RefineQuery.escapeSlashBackslashQuote(physicalid.toLowerCase())).append("\")");
        
        if (withAvailability) {
            // The trailing "))" closes both this pattern and the #and( opened above.
            ellqlQuery.append("#anumpattern{source=\"MOT\",maxNbLists=500000,seqid=0,groupid=0,k=2}(sxiclass_nofacet_str_nofts_identifier,\"availability\",\"multibgstandarddistinct\"))");
        }
    }

    /**
     * Build a subquery on a nodes path
     * @param path List of physicalids corresponding to the path
     * @param ellqlQuery StringBuilder to write to
     * @see Helper#buildPhysicalID(String, StringBuilder)
     */
    public static void buildPhysicalIDPath(List<String> path, StringBuilder ellqlQuery) {
        buildPhysicalIDPath(path, ellqlQuery, false);
    }

    /**
     * Build a subquery on a nodes path
     * @param path List of physicalids corresponding to the path
     * @param ellqlQuery StringBuilder to write to
     * @param withAvailability Add the availability security clause
     * @see Helper#buildPhysicalID(String, StringBuilder, boolean)
     */
    public static void buildPhysicalIDPath(List<String> path, StringBuilder ellqlQuery, boolean withAvailability) {
        // Children are appended in list order. An empty list yields "#path()".
        ellqlQuery.append("#path(");

        for (String physicalid : path) {
            buildPhysicalID(physicalid, ellqlQuery, withAvailability);
        }

        ellqlQuery.append(')');
    }

    /**
     * Build a subquery on a scoring path
     * @param pathUnion List of list of physicalids corresponding to alternative paths
     * @param ellqlQuery StringBuilder to write to
     * @see Helper#buildPhysicalIDPath(List, StringBuilder)
     */
    public static void buildPhysicalIDPathUnion(List<List<String>> pathUnion, StringBuilder ellqlQuery) {
        buildPhysicalIDPathUnion(pathUnion, ellqlQuery, false);
    }

    /**
     * Build a subquery on a scoring path
     * @param pathUnion List of list of physicalids corresponding to alternative paths
     * @param ellqlQuery StringBuilder to write to
     * @param withAvailability Add the availability security clause
     * @see Helper#buildPhysicalIDPath(List, StringBuilder, boolean)
     */
    public static void buildPhysicalIDPathUnion(List<List<String>> pathUnion, StringBuilder ellqlQuery, boolean withAvailability) {
        // Each alternative becomes its own #path(...). An empty list yields "#path_union()".
        ellqlQuery.append("#path_union(");
        
        for (List<String> path : pathUnion) {
            buildPhysicalIDPath(path, ellqlQuery, withAvailability);
        }

        ellqlQuery.append(')');
    }

        
    /**
     * Build a listing subquery on multiple physicalid
     * @param physicalids List of PhysicalID of objects to search for
     * @param ellqlQuery StringBuilder to write to
     */
    public static void buildListPhysicalID(Collection<String> physicalids,
                                           StringBuilder ellqlQuery) {
        buildListPhysicalID(physicalids, ellqlQuery, false);
    }

    /**
     * Build a listing subquery on multiple physicalid
     * @param physicalids List of PhysicalID of objects to search for
     * @param ellqlQuery StringBuilder to write to
     * @param withAvailability Add the availability security clause
     */
    public static void buildListPhysicalID(Collection<String> physicalids,
                                           StringBuilder ellqlQuery,
                                           boolean withAvailability) {
        // An empty collection yields #false() so the query matches nothing, rather than producing
        // an empty #bor().
        if (physicalids.isEmpty()) {
            ellqlQuery.append("#false()");
        }
        else
        {
            ellqlQuery.append("#bor(");

            for (String physicalid : physicalids)
            {
                // Same wrapping rule as buildPhysicalID: the availability pattern closes this
                // #and(.
                if (withAvailability) {
                    ellqlQuery.append("#and(");
                }

                ellqlQuery.append("#anumpattern{k=1}(sxiclass_nofacet_str_nofts_identifier,\"").append("physicalid").append("\",\"").append(RefineQuery.escapeSlashBackslashQuote(physicalid.toLowerCase())).append("\")");
                
                if (withAvailability) {
                    ellqlQuery.append("#anumpattern{source=\"MOT\",maxNbLists=500000,seqid=0,groupid=0,k=2}(sxiclass_nofacet_str_nofts_identifier,\"availability\",\"multibgstandarddistinct\"))");
                }
            }
            
            ellqlQuery.append(')');
        }
    }


    /**
     * Build the root node of the query using either physicalid, listing of nodes, a path, or a set of paths.
     * Only one of the four fields &#x28;physicalid, list, path, paths&#x29; is taken into account in the following order
     * @param rootQuery SingleQuery object to write to
     * @param physicalid PhysicalID of object to search for
     * @param physicalids List of PhysicalID of objects to search for
     * @param path List of physicalids corresponding to the path
     * @param pathUnion List of list of physicalids corresponding to alternative paths
     * @see Helper#buildPhysicalID(String, StringBuilder)
     * @see Helper#buildListPhysicalID(Collection, StringBuilder)
     * @see Helper#buildPhysicalIDPath(List, StringBuilder)
     * @see Helper#buildPhysicalIDPathUnion(List, StringBuilder)
     */
    public static void buildHelperGenericRootQuery(SingleQuery rootQuery,
                                                   String physicalid,
                                                   Collection<String> physicalids,
                                                   List<String> path,
                                                   List<List<String>> pathUnion) {
        buildHelperGenericRootQuery(rootQuery, physicalid, physicalids, path, pathUnion, false);
    }


    /**
     * Build the root node of the query using either physicalid, listing of nodes, a path, or a set of paths.
     * Only one of the four fields &#x28;physicalid, list, path, paths&#x29; is taken into account in the following order
     * @param rootQuery SingleQuery object to write to
     * @param physicalid PhysicalID of object to search for
     * @param physicalids List of PhysicalID of objects to search for
     * @param path List of physicalids corresponding to the path
     * @param pathUnion List of list of physicalids corresponding to alternative paths
     * @param withAvailability Add the availability security clause
     * @see Helper#buildPhysicalID(String, StringBuilder, boolean)
     * @see Helper#buildListPhysicalID(Collection, StringBuilder, boolean)
     * @see Helper#buildPhysicalIDPath(List, StringBuilder, boolean)
     * @see Helper#buildPhysicalIDPathUnion(List, StringBuilder, boolean)
     */
    public static void buildHelperGenericRootQuery(SingleQuery rootQuery,
                                                   String physicalid,
                                                   Collection<String> physicalids,
                                                   List<String> path,
                                                   List<List<String>> pathUnion,
                                                   boolean withAvailability) {
        // Checked only when assertions are enabled. A null rootQuery otherwise fails at isNull().
        assert rootQuery != null;

        // A query already set on rootQuery is kept, and this method writes nothing.
        if (!rootQuery.isNull()) {
            return;
        }

        // Priority is single id, then list, then path, then path union; the first non-empty one
        // wins. If all are null or empty, rootQuery stays unchanged.
        if (physicalid != null && !physicalid.isEmpty()) {
            StringBuilder ellqlQuery = new StringBuilder(64);
            buildPhysicalID(physicalid, ellqlQuery, withAvailability);
            rootQuery.setQuery(QueryType.ELLQL, ellqlQuery.toString());
            return ;
        }

        if (physicalids != null && !physicalids.isEmpty()) {
            StringBuilder ellqlQuery = new StringBuilder(64);
            buildListPhysicalID(physicalids, ellqlQuery, withAvailability);
            rootQuery.setQuery(QueryType.ELLQL, ellqlQuery.toString());
            return ;
        }

        if (path != null && !path.isEmpty()) {
            StringBuilder ellqlQuery = new StringBuilder(256);
            buildPhysicalIDPath(path, ellqlQuery, withAvailability);
            rootQuery.setQuery(QueryType.ELLQL, ellqlQuery.toString());
            return ;
        }

        if (pathUnion != null && !pathUnion.isEmpty()) {
            StringBuilder ellqlQuery = new StringBuilder(256);

            // A single alternative skips the #path_union wrapper and is built as a plain path.
            if (pathUnion.size() == 1) {
                buildPhysicalIDPath(pathUnion.get(0), ellqlQuery, withAvailability);
            }
            else
            {
                buildPhysicalIDPathUnion(pathUnion, ellqlQuery, withAvailability);
            }

            rootQuery.setQuery(QueryType.ELLQL, ellqlQuery.toString());
            return ;
        }
    }


    
    /**
     * Build a helper type filter query as an OR of the given types
     * @param ellqlQuery StringBuilder to write to
     * @param not Prefix the clause with NOT
     * @param attrType Taxonomy root of the types
     * @param types String list to build the clause
     */
    public static void buildHelperTypeFilterQuery(StringBuilder ellqlQuery,
                                                  boolean not,
                                                  String attrType,
                                                  List<String> types) {
        // types must be non-empty. The trailing-separator trim below removes four characters, and
        // with no types those would come from "(" or earlier text.
        if (not)
        {
            ellqlQuery.append("NOT ");
        }

        ellqlQuery.append('(');

        for (String type : types)
        {
            String escapedType = RefineQuery.escapeSlashBackslashQuote(type);

            // For attrType "types" and type "Part" this appends flattenedtaxonomies:"types/Part".
            // attrType is appended without escaping.
            ellqlQuery.append("flattenedtaxonomies").append(":\"").append(attrType).append('/').append(escapedType).append('"');
            ellqlQuery.append(" OR ");
        }

        // Drop the trailing " OR "
        ellqlQuery.setLength(ellqlQuery.length() - 4);

        ellqlQuery.append(')');
    }


    
    /**
     * Build a helper type filter query from included and excluded types
     * @param isBO Use BO types
     * @param typeFilter SingleQuery object to write to
     * @param types Types to include
     * @param noTypes Types to exclude
     * @return SingleQuery typeFilter written to
     * @see Helper#buildHelperTypeFilterQuery(StringBuilder, boolean, String, List)
     */
    public static SingleQuery buildHelperTypeFilterQuery(boolean isBO,
                                                         SingleQuery typeFilter,
                                                         List<String> types,
                                                         List<String> noTypes) {
        // Builds UQL, not ELLQL. With types [A] and noTypes [B] on BO the result is
        // (flattenedtaxonomies:"types/A") AND NOT (flattenedtaxonomies:"types/B").
        StringBuilder ellqlQuery = new StringBuilder(2 * 256);

        String attrType = isBO ? "types" : "reltypes";

        if (types != null && !types.isEmpty()) {
            buildHelperTypeFilterQuery(ellqlQuery, false, attrType, types);
        }

        if (noTypes != null && !noTypes.isEmpty()) {
            if (ellqlQuery.length() != 0) {
                ellqlQuery.append(" AND ");
            }

            buildHelperTypeFilterQuery(ellqlQuery, true, attrType, noTypes);
        }

        // If both lists are null or empty, an empty query string is set.
        typeFilter.setQuery(QueryType.UQL, ellqlQuery.toString());

        return typeFilter;
    }

    
    /**
     * Build a helper iterative filter query
     * @param isBO Use BO types
     * @param instancequery iterative-filter-query
     * @param typeFilter SingleQuery in which build type filter queries
     * @param types Types filter on objects
     * @param noTypes !Types filter on objects
     * @param ellqlQuery StringBuilder to write to
     * @see Helper#buildHelperTypeFilterQuery
     */
    public static void buildHelperIterativeFilterQuery(boolean isBO,
                                                       SingleQuery instancequery,
                                                       SingleQuery typeFilter,
                                                       List<String> types,
                                                       List<String> noTypes,
                                                       StringBuilder ellqlQuery) {
        // The named base query is always ANDed in. Optional filters are added as further #query
        // references inside the same #and.
        ellqlQuery.append("#and(");
        String nameQueryYml = isBO ? "reference_representation_query" : "instance_query";
        ellqlQuery.append("#query(").append(nameQueryYml).append(')');

        boolean hasInstancefilter = instancequery != null && !instancequery.isNull();
        boolean hasTypefilter = (types != null && !types.isEmpty()) || (noTypes != null && !noTypes.isEmpty());
        if (hasInstancefilter || hasTypefilter) {
            if (hasInstancefilter) {
                assert instancequery != null;
                ellqlQuery.append("#query(");
                ellqlQuery.append(instancequery.getName());
                ellqlQuery.append(')');
            }

            if (hasTypefilter) {
                // This writes the type filter's query first, then references it by name. Both
                // steps are needed for the reference to resolve.
                buildHelperTypeFilterQuery(isBO, typeFilter, types, noTypes);
                ellqlQuery.append("#query(").append(typeFilter.getName()).append(')');
            }
        }

        ellqlQuery.append(')');
    }

    
    /**
     * Build a helper iterative filter query
     * @param param Set of request params
     */
    public static void buildHelperIterativeFilterQuery(ExpandAttrgraphParam param) {
        // Checked only with assertions enabled. The BO branch and the relation branch are both
        // appended inside one #or(.
        assert param.iterative_filter_query != null;

        StringBuilder ellqlQuery = new StringBuilder();
        ellqlQuery.append("#or(");
        buildHelperIterativeFilterQuery(true, param.iterative_filter_query_bo, param.type_filter_query_bo, param.type_filter_bo, param.no_type_filter_bo, ellqlQuery);
        buildHelperIterativeFilterQuery(false, param.iterative_filter_query_rel, param.type_filter_query_rel, param.type_filter_rel, param.no_type_filter_rel, ellqlQuery);
        ellqlQuery.append(')');
        param.iterative_filter_query.setQuery(QueryType.ELLQL, ellqlQuery.toString());
    }

    
    /**
     * Build a helper iterative filter query restricted to the 3D index filter query
     * @param param Set of request params
     */
    public static void buildHelperIterativeFilter3DQuery(ExpandAttrgraphParam param) {
        StringBuilder ellqlQuery = new StringBuilder();
        // Same as the non-3D builder, but ANDed with the 3D index filter. The two closing
        // parentheses below close #or and then #and.
        ellqlQuery.append("#and(#query(").append("iterative_3dindex_filter_query").append(") ");
        ellqlQuery.append("#or(");
        buildHelperIterativeFilterQuery(true, param.iterative_filter_query_bo, param.type_filter_query_bo, param.type_filter_bo, param.no_type_filter_bo, ellqlQuery);
        buildHelperIterativeFilterQuery(false, param.iterative_filter_query_rel, param.type_filter_query_rel, param.type_filter_rel, param.no_type_filter_rel, ellqlQuery);
        ellqlQuery.append(')');
        ellqlQuery.append(')');
        param.iterative_filter_query.setQuery(QueryType.ELLQL, ellqlQuery.toString());
    }

    
    /**
     * Build a special filter query for overloaded (PerCopy) minors
     * @param param Set of request params
     * @param references_from_major_outputs all_references_from_major_outputs_query
     */
    public static void buildHelperOverloadedMinorsQuery(ExpandAttrgraphParam param, SingleQuery references_from_major_outputs) {
        // With no overloaded minors, both queries are set to match nothing.
        if (param.overloaded_minor_physicalid.isEmpty()) {
            param.overloaded_minors_query.setQuery(QueryType.ELLQL, "#false");

            param.allrefs_from_overloaded_majors_query.setQuery(QueryType.ELLQL, "#false");
        }
        else
        {
            StringBuilder ellqlQuery = new StringBuilder(64);

            // Built without the availability clause.
            buildListPhysicalID(param.overloaded_minor_physicalid, ellqlQuery);

            param.overloaded_minors_query.setQuery(QueryType.ELLQL, ellqlQuery.toString());

            // Copies both the type and the text of the given query, not a reference to it.
            param.allrefs_from_overloaded_majors_query.setQuery(references_from_major_outputs.getType(), references_from_major_outputs.getQuery());
        }
    }

    /**
     * Stack unitary volume filter as node with no children
     * @param param Given volume filter node
     * @param stack Stack to update
     * @param helper Helper with static query
     */
    private static void stackUnitaryVolumeFilter(VolumeFilterParam.VolumeFilterNode param, ArrayDeque<Node> stack,
                                                 ExpandGraphAndStaticQuery helper) {
        // A null node adds nothing to the stack.
        if (param == null) {
            return;
        }

        // Kinds are pushed in the order box, sphere, ray, shape, assembly shape. push adds at the
        // head, so the last pushed comes out first.
        if (param.boxFilter != null) {
            for (VolumeFilterParam.BoxFilterParam item : param.boxFilter)  {
                stack.push(new BoxFilter(item));
            }
        }

        if (param.sphereFilter != null) {
            for (VolumeFilterParam.SphereFilterParam item : param.sphereFilter)  {
                stack.push(new SphereFilter(item));
            }
        }

        if (param.rayFilter != null) {
            for (VolumeFilterParam.RayFilterParam item : param.rayFilter)  {
                stack.push(new RayFilter(item));
            }
        }

        if (param.shapeFilter != null) {
            for (VolumeFilterParam.ShapeFilterParam item : param.shapeFilter)  {
                stack.push(new ShapeFilter(item));
            }
        }

        if (param.assemblyShapeFilter != null) {
            for (VolumeFilterParam.AssemblyShapeFilterParam item : param.assemblyShapeFilter)  {
                // Each assembly shape filter gets its own graph built from helper, wrapped in a
                // SecuredGraph.
                Attrgraph3D attrgraph = new Attrgraph3D(item, helper);
                SecuredGraph securedGraph = new SecuredGraph(attrgraph);
                stack.push(new AssemblyShapeFilter(securedGraph, item));
            }
        }
    }

    /**
     * Stack volume filter as node(s)
     * @param param Given volume filter node
     * @param stack Stack to update
     * @param helper Helper with static query
     */
    private static void stackVolumeFilter(VolumeFilterParam.VolumeFilterNode param, ArrayDeque<Node> stack,
                                          ExpandGraphAndStaticQuery helper) {
        ArrayDeque<Node> localeStack = null;

        // For none, nodes go straight onto the caller's stack. For and/or, they are collected on a
        // local stack and pushed as one combined node. Other operator values push nothing, and a
        // null operator throws NullPointerException.
        switch (param.operator) {
            case none:
                stackUnitaryVolumeFilter(param, stack, helper);

                if (param.node != null) {
                    for (VolumeFilterParam.VolumeFilterNode item : param.node) {
                        stackVolumeFilter(item, stack, helper);
                    }
                }
                break;

            case and:
                localeStack = new ArrayDeque<Node>();

                stackUnitaryVolumeFilter(param, localeStack, helper);

                if (param.node != null) {
                    for (VolumeFilterParam.VolumeFilterNode item : param.node) {
                        stackVolumeFilter(item, localeStack, helper);
                    }
                }

                stack.push(new AndFilter(localeStack));
                break;

            case or:
                localeStack = new ArrayDeque<Node>();

                stackUnitaryVolumeFilter(param, localeStack, helper);

                if (param.node != null) {
                    for (VolumeFilterParam.VolumeFilterNode item : param.node) {
                        stackVolumeFilter(item, localeStack, helper);
                    }
                }

                stack.push(new OrFilter(localeStack));
                break;
        }
    }

    /**
     * Build a filter query for 3D results based on volume filters
     * @param param Set of request param for 3D filter
     * @param filter Root volume filter node
     * @param helper Helper with static query
     */
    public static void buildHelperVolumeFilter(Expand3DAttrgraphParam param, VolumeFilterParam.VolumeFilterNode filter, ExpandGraphAndStaticQuery helper) {
        // A missing filter, or one with no own filters and no children, becomes NoFilter.
        if (filter == null || (!filter.hasFilter() && (filter.node == null || filter.node.isEmpty()))) {
            param.volume_filter_query = new NoFilter();
            return;
        }

        ArrayDeque<Node> stack = new ArrayDeque<Node>();

        stackVolumeFilter(filter, stack, helper);

        // Only the head of the stack becomes the filter. With a root operator of none and several
        // filters, the others stay on the discarded stack.
        param.volume_filter_query = stack.pop();
    }

}
