package com.lanvebex.cv.query.expand.cv_query_builder.filter;

import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.SingleNode;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

/**
 * Limit the depth of a expand by using the operator cut_path.
 */
public class CutFilter extends SingleNode {
    /**
     * The expand depth.
     */
    private final int cut_path_depth;

    /**
     * @param node Other node to join to the this node.
     * @param cut_path_depth The expand depth (cut_path_depth < 0 => no depth limit)
     */
    public CutFilter(final Node node, final int cut_path_depth) {
        super(node);

        this.cut_path_depth = cut_path_depth;
    }

    /** {@inheritDoc} */
    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        // A negative depth means no limit. The child is then written without a wrapper, and
        // nothing at all is written when there is no child.
        if (cut_path_depth < 0) {
            if (node != null) {
                node.build(out, query, sc);
            }
            return;
        }

        // Output is #cut_path(child,depth), or #cut_path(depth) when there is no child. For
        // example, depth 2 gives "#cut_path(<child>,2)".
        out.append("#cut_path(");

        if (this.node != null) {
            this.node.build(out, query, sc);
            out.append(',');
        }

        out.append(cut_path_depth);

        out.append(')');

    }

}
