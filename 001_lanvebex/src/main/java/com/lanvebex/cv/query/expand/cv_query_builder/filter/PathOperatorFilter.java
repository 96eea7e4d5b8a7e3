/*
 * Joins several child nodes with a path set operator chosen from the multi-expand operator. build
 * writes the operator name, an opening bracket, each child back to back without separators, then a
 * closing bracket and a space.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter;

import com.lanvebex.cv.query.expand.cv_query_builder.MultiNode;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.query_param.multiexpand.MultiExpandQueryParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class PathOperatorFilter extends MultiNode {

    String operatorName;

    public PathOperatorFilter(final Iterable<Node> node, final MultiExpandQueryParam.MultiExpandOperator op) {
        super(node);
        switch (op) {
            case union:
                operatorName = "#path_union";
                break;
            case intersection:
                operatorName = "#path_intersection";
                break;
            case minus:
                operatorName = "#path_minus";
                break;
            // Any other operator leaves the name empty, so build writes only a bare bracket pair
            // around the children.
            default:
                operatorName = "";
        }
    }

    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        out.append(operatorName).append('(');
        // Nothing is written between children; the space after the closing bracket written by this
        // class, AndFilter and OrFilter keeps adjacent composite children apart.
        for (Node n : node) {
            n.build(out, query, sc);
        }
        out.append(") ");
    }

}
