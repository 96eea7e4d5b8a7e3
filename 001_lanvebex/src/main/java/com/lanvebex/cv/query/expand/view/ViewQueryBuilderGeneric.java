/*
 * Builds the node tree for a view request by reusing the wrap filter pipeline from
 * WrapQueryBuilderGeneric and replacing only its innermost node: an anonymous WrapBuilderNode
 * returns a View instead of a plain Wrap. buildExpandQueryNode puts the search query, servlet
 * parameters and caller's security into an Expand3DGraphAndStaticQuery and always asks for the
 * secured tree.
 */
package com.lanvebex.cv.query.expand.view;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Expand3DGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.view.View;
import com.lanvebex.cv.query.expand.cv_query_builder.wrap.Wrap;
import com.lanvebex.cv.query.expand.expand3d.Expand3DQueryBuilderGeneric;
import com.lanvebex.cv.query.expand.query_param.view.ViewQueryParam;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;
import com.lanvebex.cv.query.expand.wrap.WrapQueryBuilderGeneric;
import com.lanvebex.cv.security.Security;

import java.util.List;

public class ViewQueryBuilderGeneric<T extends ViewQueryParam> extends Expand3DQueryBuilderGeneric<T> {
	// Same as for wrap, a View produces a Wrap, then some filters, so we rely on the generic definition defined in the WrapQueryBuilderGeneric class to build the full query
	protected Node buildExpandQuery(ExpandGraphAndStaticQuery expandGraphAndStaticQuery, boolean secured) {
		return WrapQueryBuilderGeneric.buildExpandQuery((WrapQueryParam) this.eqp, expandGraphAndStaticQuery, this.searchQuery, secured,
				new WrapQueryBuilderGeneric.WrapBuilderNode() {

			@Override
			public Wrap createNewWrapNode(List<Node> innerWraps, ExpandGraphAndStaticQuery expandGraphAndStaticQuery) {
				// innerWraps holds the find-path and cut filters built by the static method, and
				// the View takes them as children along with this builder's searchQuery and its
				// view parameters.
				return new View(innerWraps, searchQuery, (ViewQueryParam) eqp, expandGraphAndStaticQuery);
			}
		});
	}

	@Override
	public Node buildExpandQueryNode(Security security) {
		// Passing true makes the returned root a SecuredGraph over the subpath filter rather than
		// the bare filter chain.
		return buildExpandQuery(new Expand3DGraphAndStaticQuery(this.searchQuery, this.cvServletParam, security), true);
	}

	public ViewQueryBuilderGeneric(CVServletParam cvServletParam, T queryParam) throws InvalidQueryParameterException {
		super(cvServletParam, queryParam, "VIEW");
	}

}
