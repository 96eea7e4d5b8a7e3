package com.lanvebex.cv.query.expand.cv_query_builder.filter;

import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.SingleNode;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

/**
 * Limit the depth of a expand by using the operator subpaths.
 */
public class SubpathFilter extends SingleNode {
    /** The root of the expand */
    private final SingleQuery root_query;
    /** The expand depth */
    private final int cut_path_depth;

    /**
     * @param node Other node to join to the this node.
     * @param root_query The root of the expand
     * @param cut_path_depth The expand depth (cut_path_depth < 0 => no depth limit)
     */
    public SubpathFilter(final Node node, final SingleQuery root_query, final int cut_path_depth) {
        super(node);
        this.root_query = root_query;
        this.cut_path_depth = cut_path_depth;
    }

    /** {@inheritDoc} */
    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        // A negative depth means no limit. The child is written without a wrapper, or nothing is
        // written without a child, and root_query is not read.
        if (cut_path_depth < 0) {
            if (this.node != null) {
                this.node.build(out, query, sc);
            }
            return;
        }

        // Output is #subpaths(#query(root),child,depth), or #subpaths(#query(root),depth) without
        // a child. For example, root "r" at depth 3 with no child gives "#subpaths(#query(r),3)".
        out.append("#subpaths(");

        // This is the root of the search expand
        out.append("#query(").append(root_query.getName()).append("),");

        if (this.node != null) {
            this.node.build(out, query, sc);
            out.append(',');
        }

        // This is the depth of the search expand.
        out.append(cut_path_depth);

        out.append(')');
    }

}
