/*
 * Writes a #box3d volume query from a minimum corner, a maximum corner and a transformation
 * matrix, each written by VolumeHelper. The optional getmaybe3d flag and a #-prefixed intersection
 * mode complete it, giving the form
 * #box3d{getmaybe3d}(#point3d(min),#point3d(max),#matrix3d(m),#mode).
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter.volume;

import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.VolumeHelper;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class BoxFilter implements Node {

    /** Parameters of the filter */
    private final VolumeFilterParam.BoxFilterParam boxFilter;

    public BoxFilter(final VolumeFilterParam.BoxFilterParam boxFilter) {
        this.boxFilter = boxFilter;
    }

    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        out.append("#box3d");
        if (this.boxFilter.maybe3d) {
            out.append("{getmaybe3d}");
        }

        out.append("(#point3d(");
        VolumeHelper.writePointMatrix(this.boxFilter.corner_min, out);
        out.append("),#point3d(");
        VolumeHelper.writePointMatrix(this.boxFilter.corner_max, out);
        out.append("),#matrix3d(");
        VolumeHelper.writePointMatrix(this.boxFilter.transformation_matrix, out);
        out.append("),#");
        out.append(this.boxFilter.intersection_mode);
        out.append(')');
    }
}
