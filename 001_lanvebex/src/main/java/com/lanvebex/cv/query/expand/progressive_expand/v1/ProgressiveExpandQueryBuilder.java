/*
 * Builds the search query for a progressive expand request. The constructor passes the tag
 * "PROG_EXPAND" to ExpandQueryBuilderUtils and then adds hit_meta expressions for child counts and
 * bounding boxes, each only when its option asks for it. buildExpandQueryNode always takes the 3D
 * graph path and hands WrapQueryBuilderGeneric a callback, so every wrap node it creates is a
 * ProgressiveExpand that shares this builder's searchQuery and eqp.
 */
package com.lanvebex.cv.query.expand.progressive_expand.v1;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderUtils;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Expand3DGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.progressive_expand.ProgressiveExpand;
import com.lanvebex.cv.query.expand.cv_query_builder.wrap.Wrap;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.progressive_expand.ProgressiveExpandAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.progressive_expand.ProgressiveExpandQueryParam;
import com.lanvebex.cv.query.expand.wrap.WrapQueryBuilderGeneric;
import com.lanvebex.cv.security.Security;

import java.util.List;

public class  ProgressiveExpandQueryBuilder extends ExpandQueryBuilderUtils<ProgressiveExpandQueryParam> {

    protected Node buildExpandQuery(final ExpandGraphAndStaticQuery expandGraphAndStaticQuery, boolean isExpand3D) {
        // The anonymous WrapBuilderNode is the hook the generic builder calls to create each wrap
        // node from a list of child nodes.
        return WrapQueryBuilderGeneric.buildExpandQuery(this.eqp, expandGraphAndStaticQuery, this.searchQuery, isExpand3D, new WrapQueryBuilderGeneric.WrapBuilderNode() {
            @Override
            public Wrap createNewWrapNode(List<Node> nodes, ExpandGraphAndStaticQuery expandGraphAndStaticQuery) {
                return new ProgressiveExpand(nodes, ProgressiveExpandQueryBuilder.this.searchQuery, ProgressiveExpandQueryBuilder.this.eqp, expandGraphAndStaticQuery);
            }});
    }

    protected void buildMetaNbChildren() {
        final ProgressiveExpandAttrgraphOption option = this.eqp.getOptionProgressiveExpand();
        // The select flag always mirrors the option, while the parameter is added only when the
        // option is true.
        this.select.withNbChildren = option.nbChildren;
        if (option.nbChildren) {
            this.searchQuery.addParameter("hit_meta.nbchildren.expr", "@bb.nbchildren");
        }
    }

    protected void buildMetaBoundingBox() {
        Expand3DAttrgraphOption option3D = this.eqp.getOption3D();
        this.select.withBoundingbox = option3D.getbbox;
        if (option3D.getbbox) {
            // This adds six parameters, hit_meta.bbox0.expr through hit_meta.bbox5.expr, mapped to
            // @bb.bbox0 through @bb.bbox5.
            for(int i=0;i<6;i++) this.searchQuery.addParameter("hit_meta.bbox"+i+".expr", "@bb.bbox"+i);
        }
    }

    @Override
    public Node buildExpandQueryNode(Security security) {
        // isExpand3D is always true here, with a 3D graph-and-static query built from the current
        // security.
        return buildExpandQuery(new Expand3DGraphAndStaticQuery(searchQuery, cvServletParam, security), true);
    }

    public ProgressiveExpandQueryBuilder(final CVServletParam cvServletParam, ProgressiveExpandQueryParam eqp) throws InvalidQueryParameterException {
        super(cvServletParam, eqp, "PROG_EXPAND");
        // These run after the superclass constructor returns, so they work on the eqp and
        // searchQuery it received.
        buildMetaNbChildren();
        buildMetaBoundingBox();
    }
}
