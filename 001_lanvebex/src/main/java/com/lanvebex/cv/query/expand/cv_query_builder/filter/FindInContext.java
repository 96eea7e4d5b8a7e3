/*
 * Wraps a child node in one #find_in_context call per context parameter. build writes every
 * opening first, then the child, then each parameter's query reference and closing bracket in list
 * order, and saves each parameter's query into the SearchQuery. An empty parameter list emits the
 * child alone and saves nothing.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter;

import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.SingleNode;
import com.lanvebex.cv.query.expand.query_param.FindInContextParamContainer;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.List;

public class FindInContext extends SingleNode {

    private final List<FindInContextParamContainer.Param> findContextParam;

    public FindInContext(final Node node, FindInContextParamContainer matchParam) {
        super(node);

        assert matchParam != null;

        this.findContextParam = matchParam.getFilter();
    }

    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        if (this.findContextParam.isEmpty()) {
            if (this.node != null) {
                this.node.build(out, query, sc);
            }
            return;
        }

        // Only the openings are written here, before the child, so two parameters give
        // #find_in_context(#find_in_context( and the first parameter in the list closes innermost.
        for (int i = this.findContextParam.size(); i > 0; --i) {
            out.append("#find_in_context");
            out.append('(');
        }

        if (this.node != null) {
            this.node.build(out, query, sc);
        }

        for (int i = 0; i < this.findContextParam.size(); ++i) {

            final FindInContextParamContainer.Param param = this.findContextParam.get(i);
            final SingleQuery paramQuery = param.query;

            // With a restrict mode, the parameter query is wrapped in #and together with a fixed
            // query picked by the mode.
            if (param.hasRestrictMode()) {
                out.append("#and(");
                out.append("#query(");
                switch (param.mode) {
                    case RESTRICT_BO:
                        out.append("reference_representation_query");
                        break;
                    case RESTRICT_REL:
                        out.append("instance_query");
                        break;
                }
                out.append(')');
            }

            out.append("#query(");
            out.append(paramQuery.getName());
            out.append(')');

            // Closes the #and opened above, so that #find_in_context's own bracket below still
            // pairs with an opening written before the child.
            if (param.hasRestrictMode()) {
                out.append(')');
            }

            out.append(')');

            // Runs in the same loop pass that writes this parameter's #query name, so every name
            // referenced in the text has had its query saved on the SearchQuery.
            paramQuery.saveQuery(query);
        }
    }
}
