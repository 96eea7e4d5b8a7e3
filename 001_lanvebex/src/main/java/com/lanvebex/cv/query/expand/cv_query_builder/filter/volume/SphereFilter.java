/*
 * Writes a #sphere3d volume query from a center point, a radius and a #-prefixed intersection
 * mode, with the optional getmaybe3d flag.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter.volume;

import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.VolumeHelper;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class SphereFilter implements Node{
    
    /** Parameters of the filter */
    private final VolumeFilterParam.SphereFilterParam sphereFilter;

    public SphereFilter(final VolumeFilterParam.SphereFilterParam sphereFilter) {
        this.sphereFilter = sphereFilter;
    }

    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        out.append("#sphere3d");
        if (this.sphereFilter.maybe3d) {
            out.append("{getmaybe3d}");
        }

        out.append("(#point3d(");
        VolumeHelper.writePointMatrix(this.sphereFilter.center, out);
        out.append("),");
        // The radius is written as a bare number. For example, radius 2.5 and mode m give
        // #sphere3d(#point3d(center),2.5,#m).
        out.append(this.sphereFilter.radius);
        out.append(",#");
        out.append(this.sphereFilter.intersection_mode);
        out.append(')');
    }
}
