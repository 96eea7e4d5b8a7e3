package com.lanvebex.cv.query.expand.expand3d;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Attrgraph3D;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Expand3DGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.matrixone.search.indexing.AvailableService;

/**
 * Expand3D query Flea query creator.
 */
public class Expand3DQueryBuilder extends Expand3DQueryBuilderGeneric<Expand3DQueryParam> {

    /**
     * Build Flea Query for an expand3D.
     * @param param servlet global parameter
     * @param eqp query parameter...
     * @return the query node wrapped by the graph and static query
     */
    public static Node buildExpandQuery(CVServletParam param, Expand3DQueryParam eqp) {

        //Get processing resource for Graph Search Flea
        final var staticData = new Expand3DGraphAndStaticQuery(AvailableService.Service.EXPAND_3D, param);
        //Compose query
        return staticData.wrap(buildExpandQuery(eqp, new Attrgraph3D(eqp, staticData, param)));
    }

    /**
     * Builds Flea Query for expand.
     * @param param servlet global parameter
     */
    @Override
    public Node buildExpandQueryNode(CVServletParam param) {
        // eqp is the parameter held by the base class. The whole parameter is passed to
        // Attrgraph3D, not just an attrgraph part as in the plain expand.
        return buildExpandQuery(param, eqp);
    }

    /**
     * Constructor.
     * @param param query parameter
     * @throws InvalidQueryParameterException bug in query parameter
     */
    public Expand3DQueryBuilder(Expand3DQueryParam param) throws InvalidQueryParameterException {
        // Expand3DQueryBuilderGeneric reads the 3D options (bounding box, children count) from
        // param during this call.
        super(AvailableQueryEnum.expand3D, param);
    }

}
