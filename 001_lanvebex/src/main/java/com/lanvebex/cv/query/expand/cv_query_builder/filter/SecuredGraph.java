package com.lanvebex.cv.query.expand.cv_query_builder.filter;

import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.SingleNode;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

/**
 * To secured the graph, check all path of the graph.
 */
public class SecuredGraph extends SingleNode {

    /**
     * User query for the secured graph
     */
    protected static final String userQuery = "#query(fullgraph_query)";

    /**
     * @param node Other node to join to the this node.
     */
    public SecuredGraph(final Node node) {
        super(node);
    }

    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        // All output is handed to Security. This node supplies only its child and the fixed
        // fullgraph_query reference.
        sc.buildSecuredGraph(out, query, this.node, userQuery);
    }
}
