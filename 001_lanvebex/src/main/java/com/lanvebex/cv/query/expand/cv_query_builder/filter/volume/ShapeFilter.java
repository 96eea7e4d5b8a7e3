/*
 * Writes #shape3d, or #shape3dinverted when the filter is inverted, around the filter's shape
 * query. The arguments are an optional transformation matrix, a distance for the non-inverted form
 * only, and the intersection mode. build first runs the shared helper over the shape's physical id
 * and path, then reads the resulting query text.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter.volume;

import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.VolumeHelper;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class ShapeFilter implements Node{
    
    /** Parameters of the filter */
    private final VolumeFilterParam.ShapeFilterParam shapeFilter;

    public ShapeFilter(final VolumeFilterParam.ShapeFilterParam shapeFilter) {
        this.shapeFilter = shapeFilter;
    }
    
    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        // This helper call must come before shape_query.getQuery() is read below.
        Helper.buildHelperGenericRootQuery(this.shapeFilter.shape_query, this.shapeFilter.shape_physicalid, null, this.shapeFilter.shape_path_physicalid, null);

        out.append((!this.shapeFilter.inverted) ? "#shape3d" : "#shape3dinverted");

        if (this.shapeFilter.maybe3d) {
            out.append("{getmaybe3d}");
        }

        out.append('(');

        out.append(this.shapeFilter.shape_query.getQuery());
        out.append(",");

        // The matrix is written only when a shape physical id is set, so a shape given only by
        // query or path has no #matrix3d argument.
        if (this.shapeFilter.shape_physicalid != null) {
            out.append("#matrix3d(");
            VolumeHelper.writePointMatrix(this.shapeFilter.transformation_matrix, out);
            out.append("),");
        }


        // The inverted form takes no distance. For example, #shape3d(q,#matrix3d(m),10,#mode)
        // becomes #shape3dinverted(q,#matrix3d(m),#mode).
        if (!this.shapeFilter.inverted) {
            out.append(this.shapeFilter.distance);
            out.append(',');
        }

        out.append('#');
        out.append(this.shapeFilter.intersection_mode);

        out.append(')');
    }

}
