/*
 * Builds the query tree for a view query on the 3D expand service. A graph-and-static query bound
 * to the servlet request is created, a View node is built from it and the inherited eqp, and that
 * same graph query wraps the result.
 */
package com.lanvebex.cv.query.expand.view;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Expand3DGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.view.View;
import com.lanvebex.cv.query.expand.expand3d.Expand3DQueryBuilderGeneric;
import com.lanvebex.cv.query.expand.query_param.view.ViewQueryParam;
import com.matrixone.search.indexing.AvailableService;

public class ViewQueryBuilder extends Expand3DQueryBuilderGeneric<ViewQueryParam> {

    @Override
    public Node buildExpandQueryNode(CVServletParam cvServletParam) {
        // A new graph query is made on each call, so the View node and the outer wrap share one
        // instance.
        final ExpandGraphAndStaticQuery expand3D = new Expand3DGraphAndStaticQuery(AvailableService.Service.EXPAND_3D, cvServletParam);
        return expand3D.wrap(buildWrapQuery(eqp, new View(eqp, expand3D)));
    }

    public ViewQueryBuilder(final ViewQueryParam parameter) throws InvalidQueryParameterException {
        super(AvailableQueryEnum.view, parameter);
    }

}
