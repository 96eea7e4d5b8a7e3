/*
 * Builds the expand query text from parsed parameters: a chain of filter nodes is composed around
 * an attribute graph and serialised into the search query's qt parameter. The constructor sets eqp
 * and then runs buildExpandQuery, so the query is complete once construction ends.
 */
package com.lanvebex.cv.query.expand.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.Attrgraph;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.CutFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.FindInContext;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.FindPathFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.SecuredGraph;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.SequenceFilter;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

/**
 * 
 * build an expand request for the CV instance according to parsed query parameter
 *
 *
 */
public class ExpandQueryBuilderGeneric<T extends ExpandQueryParam> extends ExpandQueryBuilderUtils {

	// query param
	protected final T eqp;

	/**
	 * Nodes wrap from the inside out: attribute graph, find-path, find-in-context, sequence, then
	 * cut depth. With removeNoHit the result is also wrapped in SecuredGraph using the graph's
	 * security.
	 */
	public static Node buildExpandQuery(ExpandQueryParam eqp, ExpandGraphAndStaticQuery  seciableGraphWithSlice, SearchQuery sq, boolean removeNoHit) {
		Attrgraph ag = new Attrgraph(sq, eqp.attrgraphParam, seciableGraphWithSlice);

        Node fpf = new FindPathFilter(ag, eqp.findPathFilterParam);
		Node find_type = new FindInContext(fpf, eqp.findContextParam);
		Node sequence = new SequenceFilter(find_type, eqp.sequenceFilterParam);
		Node cut = new CutFilter(sequence, eqp.misc.cut_path_depth);
		
		if (removeNoHit) {
			return new SecuredGraph(cut, seciableGraphWithSlice.security);
		} else {
			return cut;
		}
	}
	
	@Override
	protected void buildExpandQuery() {
		ExpandGraphAndStaticQuery sliceOfSeciableGraph = new ExpandGraphAndStaticQuery(searchQuery, cvServletParam);
        // Passes true, so the query this builder sends always carries the SecuredGraph wrapper.
        final Node graph = buildExpandQuery(eqp, sliceOfSeciableGraph, searchQuery, true);
		StringBuilder sb = new StringBuilder(1024);
		graph.build(sb, searchQuery);
		String q = sb.toString();
		searchQuery.setParameter("qt", q);
		Log.logger.debug("[{}][{}][{}_QUERY] {}", cvServletParam.id, className, expandService, q);
	}

	/**
	 * 
	 * @param cvServletParam raw query parameter
	 * @param eqp structured and semantically parsed recursive query parameter
	 * @throws InvalidQueryParameterException invalid value for parameter
	 */
	protected ExpandQueryBuilderGeneric(CVServletParam cvServletParam, T eqp) throws InvalidQueryParameterException {
		// Uses EXPAND as the service name, which also appears in the debug log tags.
		this(cvServletParam, eqp, "EXPAND");
	}
	
	protected ExpandQueryBuilderGeneric(CVServletParam cvServletParam, T eqp, String ExpandSerice) throws InvalidQueryParameterException {
		super(cvServletParam, eqp, ExpandSerice);
		this.eqp = eqp;
		// Runs after eqp is set but before any subclass constructor body, so overrides of
		// buildExpandQuery must not rely on subclass fields.
		buildExpandQuery();
	}
		
	@Override
	public String getLabel() {
		return eqp.getLabel();
	}
	
	@Override
	public void removeCountQueryOption() {
		option.removeCountQueryOption(eqp.misc, searchQuery);
	}

}
