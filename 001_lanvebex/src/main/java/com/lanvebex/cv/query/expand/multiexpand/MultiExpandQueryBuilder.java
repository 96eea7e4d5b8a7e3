/*
 * Turns a parsed multiexpand request into a search query. One graph-and-static query object is
 * chosen from the kinds of paths present and shared by every path node. Each path in paramOrder
 * becomes one node: a wrap, a 3D attrgraph or a plain attrgraph. When there is more than one node,
 * they are combined with the request's operator. The generated search query also gets hit_meta
 * expressions for bounding boxes and child counts when the request asks for them.
 */
package com.lanvebex.cv.query.expand.multiexpand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderUtils;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.Attrgraph;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Attrgraph3D;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Expand3DGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.PathOperatorFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.wrap.Wrap;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.cv.query.expand.query_param.multiexpand.MultiExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The builder builds an expand query
 */
public class MultiExpandQueryBuilder extends ExpandQueryBuilderUtils<MultiExpandQueryParam> {

	public MultiExpandQueryBuilder(MultiExpandQueryParam eqp) throws InvalidQueryParameterException {
		super(AvailableQueryEnum.multiexpand, eqp);
		// The two flags are copied into select so that buildExpandQuery can decide which hit_meta
		// parameters to add.
		this.select.withBoundingbox = eqp.withBoundingBox;
		this.select.withNbChildren = eqp.withNbChildren;
	}

	/**
	 * The choice of service depends on which path lists are empty. With only plain expands, or
	 * with no paths at all, the EXPAND service is used. With only expand3D and/or wrap paths,
	 * EXPAND_3D is used. Any mix of plain expands with expand3D or wrap paths uses the 3D query
	 * object on the EXPAND service.
	 */
	@Override
	public Node buildExpandQueryNode(CVServletParam param) {
		// Use up to 2 different services to handle nested node

		// If using only the regular search, use the expand service
		if (eqp.node.expand3DParam.isEmpty() && eqp.node.wrapParam.isEmpty()) {
			this.graphStaticQuery = new ExpandGraphAndStaticQuery(AvailableService.Service.EXPAND, param);
		}
		// If using only 3DExpand or wrap search, use expand3D
		else if (eqp.node.expandParam.isEmpty()) {
			this.graphStaticQuery = new Expand3DGraphAndStaticQuery(AvailableService.Service.EXPAND_3D, param);
		}
		// If using both regular expand and 3dexpand, fallback to the expand service
		else {
			this.graphStaticQuery = new Expand3DGraphAndStaticQuery(AvailableService.Service.EXPAND, param);
		}

		List<Node> nodes = new ArrayList<>();
		// paramOrder keeps the request's path order, so the node list and the operator's operands
		// follow that order.
		for (ExpandQueryParam expandQPP : eqp.node.paramOrder) {
			Node nodeForOne = null;
			// Wrap is tested first, then Expand3D; anything else becomes a plain attrgraph built
			// from attrgraphParam.
			if (expandQPP instanceof WrapQueryParam) {
				nodeForOne = this.buildWrapQuery(expandQPP, new Wrap((WrapQueryParam) expandQPP, graphStaticQuery));
			} else if (expandQPP instanceof Expand3DQueryParam) {
				nodeForOne = this.buildExpandQuery(expandQPP,
						new Attrgraph3D((Expand3DQueryParam) expandQPP, graphStaticQuery));
			} else {
				nodeForOne = this.buildExpandQuery(expandQPP,
						new Attrgraph(expandQPP.attrgraphParam, graphStaticQuery));
			}
			nodes.add(nodeForOne);
		}

		// multiexpand is expected to have at least one path
		assert (!nodes.isEmpty());

		// A single path is wrapped directly, with no operator node around it; with two or more
		// paths, eqp.node.operator joins them in a PathOperatorFilter.
		if (nodes.size() == 1)
			return graphStaticQuery.wrap(nodes.get(0));
		else
			return graphStaticQuery.wrap(new PathOperatorFilter(nodes, eqp.node.operator));
	}

	@Override
	public SearchQuery buildExpandQuery(CVServletParam param, Security security,
			FileBackend attribute_rule, Collection<String> applicableRules) {
		// The base query is built first, and the extra hit_meta parameters are appended to it.
		SearchQuery query = super.buildExpandQuery(param, security, attribute_rule, applicableRules);

		if (select.withBoundingbox) {
			// add select for bbbox
			final String HITMETA = "hit_meta.";
			// This adds six parameters, hit_meta.bbox0.expr through hit_meta.bbox5.expr, mapped to
			// @bb.bbox0 through @bb.bbox5.
			for (int i = 0; i < 6; ++i) {
				query.addParameter(HITMETA + "bbox" + i + ".expr", "@bb.bbox" + i);
			}
		}
		if (select.withNbChildren) {
			query.addParameter("hit_meta.nbchildren.expr", "@bb.nbchildren");
		}
		return query;
	}

	// **********************************************************************
	// ATTRIBUTES
	// **********************************************************************

	/**
	 * Graph and static query shared by all nodes of the multiexpand
	 */
	ExpandGraphAndStaticQuery graphStaticQuery;
}
