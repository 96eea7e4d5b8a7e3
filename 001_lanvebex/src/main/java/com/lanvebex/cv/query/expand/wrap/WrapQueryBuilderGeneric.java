/*
 * Assembles the node tree that runs a wrap request: a wrap node holding find-path and cut filters,
 * with a sequence filter and a subpath filter stacked over it and an optional security layer at
 * the root. The five-argument static method does the assembly and takes a WrapBuilderNode
 * callback, so a subclass such as the view builder can supply its own wrap node type. The
 * four-argument overload supplies a callback that builds a plain Wrap. The instance methods pass
 * this builder's parsed parameters and search query into the static path, and buildExpandQueryNode
 * always requests the secured form.
 */
package com.lanvebex.cv.query.expand.wrap;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Expand3DGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.CutFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.FindPathFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.SecuredGraph;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.SequenceFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.SubpathFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.wrap.Wrap;
import com.lanvebex.cv.query.expand.expand3d.Expand3DQueryBuilderGeneric;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.ArrayList;
import java.util.List;

public class WrapQueryBuilderGeneric<T extends WrapQueryParam> extends Expand3DQueryBuilderGeneric<T> {
	// creates the innermost wrap node from its child filters
	public interface WrapBuilderNode {
		/**
		 * Called once per build, after the find-path and cut filters exist and before the sequence
		 * filter is made, because that filter needs the returned node as its input.
		 */
		Wrap createNewWrapNode(List<Node> innerWraps, ExpandGraphAndStaticQuery expandGraphAndStaticQuery);
	}

	// common filter tree: FindPathFilter+CutFilter as children of the wrap node built by the "final builder",
	// then SequenceFilter+SubpathFilter (and SecuredGraph when secured) on top of it
	public static Node buildExpandQuery(WrapQueryParam queryParams, ExpandGraphAndStaticQuery expandGraphAndStaticQuery, SearchQuery searchQuery,
			boolean isSecured, WrapBuilderNode finalBuilder) {
		List<Node> innerWraps = new ArrayList<>();

		// find/cut filters are children of the wrap node
		FindPathFilter findPathFilter = new FindPathFilter(null, queryParams.findPathFilterParam);
		// Neither this filter nor the find-path filter gets a node in its first argument, so both
		// enter the tree only through the list handed to the wrap builder.
		CutFilter cutFilter = new CutFilter(null, queryParams.misc.cut_path_depth);
		innerWraps.add(findPathFilter);
		innerWraps.add(cutFilter);
		Wrap wrap = finalBuilder.createNewWrapNode(innerWraps, expandGraphAndStaticQuery);

		// sequence and subpath filters are applied on top of the wrap node
		SequenceFilter sequenceFilter = new SequenceFilter(wrap, queryParams.sequenceFilterParam);
		// The nesting is SubpathFilter over SequenceFilter over the wrap node, and the subpath
		// filter is configured from the root query and cut_path_after_root_depth.
		SubpathFilter subpathFilter = new SubpathFilter(sequenceFilter, queryParams.attrgraphParam.root_query, queryParams.misc.cut_path_after_root_depth);

		if (!isSecured) {
			return subpathFilter;
		}
		// The Security applied here is the one carried inside expandGraphAndStaticQuery, so it
		// matches whatever the caller built that object with.
		return new SecuredGraph(subpathFilter, expandGraphAndStaticQuery.security);
	}

	public static Node buildExpandQuery(WrapQueryParam queryParams, ExpandGraphAndStaticQuery expandGraphAndStaticQuery, SearchQuery searchQuery, boolean isSecured) {
		return buildExpandQuery(queryParams, expandGraphAndStaticQuery, searchQuery, isSecured, new WrapBuilderNode() {

			@Override
			public Wrap createNewWrapNode(List<Node> innerWraps, ExpandGraphAndStaticQuery expandGraphAndStaticQuery) {
				// queryParams and searchQuery are captured from this overload's own arguments, so
				// the wrap node sees the same values as the filters around it.
				return new Wrap(innerWraps, searchQuery, queryParams, expandGraphAndStaticQuery);
			}
		});
	}

	protected Node buildExpandQuery(ExpandGraphAndStaticQuery expandGraphAndStaticQuery, boolean isSecured) {
		return buildExpandQuery((WrapQueryParam) this.eqp, expandGraphAndStaticQuery, this.searchQuery, isSecured);
	}

	@Override
	public Node buildExpandQueryNode(Security security) {
		return buildExpandQuery(new Expand3DGraphAndStaticQuery(this.searchQuery, this.cvServletParam, security), true);
	}

	public WrapQueryBuilderGeneric(CVServletParam cvServletParam, T queryParam) throws InvalidQueryParameterException {
		super(cvServletParam, queryParam, "WRAP");
	}

}
