/*
 * Combines volume filter children with #or, writing each child in turn without separators, then a
 * closing bracket and a trailing space.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter.volume;

import com.lanvebex.cv.query.expand.cv_query_builder.MultiNode;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class OrFilter extends MultiNode {

    public OrFilter(final Iterable<Node> node) {
        super(node);
    }

    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {

        out.append("#or(");
        for (final Node n : node) {
            n.build(out, query, sc);
        }
        out.append(") ");
    }

}
