package com.lanvebex.cv.query.expand.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderUtils;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.Attrgraph;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.matrixone.search.indexing.AvailableService;

/**
 * Expand query Flea query creator.
 */
public class ExpandQueryBuilder extends ExpandQueryBuilderUtils<ExpandQueryParam> {

    /**
     * Build Flea Query for an expand.
     * @param param servlet global parameter
     * @param eqp query parameter...
     * @return the query node wrapped by the graph and static query
     */
    public static Node buildExpandQuery(CVServletParam param, ExpandQueryParam eqp) {

        //Get processing resource for Graph Search Flea
        final var staticData = new ExpandGraphAndStaticQuery(AvailableService.Service.EXPAND, param);
        //Compose query
        return staticData.wrap(buildExpandQuery(eqp, new Attrgraph(eqp.attrgraphParam, staticData, param)));
    }

    /**
     * Builds Flea Query for expand
     * @param param servlet global parameter
     */
    @Override
    protected Node buildExpandQueryNode(CVServletParam param) {
        // eqp is the parameter stored by the base class constructor, so this node always reflects
        // the parameter the builder was created with.
        return buildExpandQuery(param, eqp);
    }

    /**
     * Constructor: create Builder for type and parameter.
     */
    public ExpandQueryBuilder(ExpandQueryParam param) throws InvalidQueryParameterException {
        // The type must match ExpandQuery's, so the parser and the builder agree on the same query
        // kind.
        super(AvailableQueryEnum.expand, param);
    }


}
