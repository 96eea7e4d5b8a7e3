/*
 * Writes an #assemblyshape3d call with a child node, a distance and an intersection mode, adding
 * the getmaybe3d option when requested. Before writing, build runs the shared helper over the
 * filter's root query and root physical-id path.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter.volume;

import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.SingleNode;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class AssemblyShapeFilter extends SingleNode{

    /** Parameters of the filter */
    private final VolumeFilterParam.AssemblyShapeFilterParam assemblyFilter;

    public AssemblyShapeFilter(final Node filter, VolumeFilterParam.AssemblyShapeFilterParam assemblyFilter) {
        super(filter);

        this.assemblyFilter = assemblyFilter;
    }
    
    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        // Runs on every build, before any text is written. It passes only the root query and root
        // path, with null for the other inputs.
        Helper.buildHelperGenericRootQuery(this.assemblyFilter.root_query, null, null, null, this.assemblyFilter.root_path_physicalid);

        out.append("#assemblyshape3d");

        if (this.assemblyFilter.maybe3d) {
            out.append("{getmaybe3d}");
        }

        out.append("(");
        // The child is built without a null check, so this filter needs a non-null node.
        this.node.build(out, query, sc);
        out.append(',');

        out.append(this.assemblyFilter.distance);
        // For example, distance 5 and a mode m give #assemblyshape3d(child,5,#m).
        out.append(",#");

        out.append(this.assemblyFilter.intersection_mode);

        out.append(')');

    }
}
