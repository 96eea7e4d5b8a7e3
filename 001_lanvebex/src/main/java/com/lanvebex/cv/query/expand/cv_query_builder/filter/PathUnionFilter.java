/*
 * Serialises its child nodes, in iteration order, inside one #path_union( ... ) group followed by
 * a space, with each child appending its own text.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter;

import com.lanvebex.cv.query.expand.cv_query_builder.MultiNode;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

/**
 * filter wrapping its sub-nodes in a #path_union operator
 *
 */
public class PathUnionFilter extends MultiNode {

	public PathUnionFilter(Iterable<Node> _node) {
		super(_node);
	}

	@Override
	public void build(StringBuilder sb, SearchQuery sq, Security security) {
		sb.append("#path_union(");
		for (Node node : node) {
			node.build(sb, sq, security);
		}
		sb.append(") ");
	}
}
