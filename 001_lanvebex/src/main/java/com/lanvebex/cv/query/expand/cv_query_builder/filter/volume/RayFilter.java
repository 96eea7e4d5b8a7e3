/*
 * Writes a #ray3d query from an origin point and a direction vector. It takes an optional brace
 * block that may hold the filter's option, getmaybe3d, or both. The ray has no intersection mode
 * argument.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter.volume;

import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.VolumeHelper;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class RayFilter implements Node {

    /** Parameters of the filter */
    private final VolumeFilterParam.RayFilterParam rayFilter;

    public RayFilter(final VolumeFilterParam.RayFilterParam rayFilter) {
        this.rayFilter = rayFilter;
    }

    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        out.append("#ray3d");
        // sep starts as the opening brace and becomes a comma once something is written. The block
        // therefore reads {opt}, {getmaybe3d} or {opt,getmaybe3d}.
        char sep = '{';

        if (this.rayFilter.option != null) {
            out.append(sep).append(this.rayFilter.option);
            sep = ',';
        }
        if (this.rayFilter.maybe3d) {
            out.append(sep).append("getmaybe3d");
            sep = ',';
        }
        // If sep is still the brace, nothing was written and no block was opened, so no closing
        // brace is added.
        if (sep != '{') {
            out.append('}');
        }
        out.append("(#point3d(");
        VolumeHelper.writePointMatrix(this.rayFilter.origin, out);
        out.append("),#vector3d(");
        VolumeHelper.writePointMatrix(this.rayFilter.direction, out);
        out.append("))");

    }
}
