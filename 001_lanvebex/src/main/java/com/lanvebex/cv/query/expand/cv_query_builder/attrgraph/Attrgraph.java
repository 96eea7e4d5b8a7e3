/*
 * Produces an "#attrgraph" expand expression and registers on the SearchQuery the named
 * sub-queries it points to. The constructors fill in the root, iterative-filter and
 * overloaded-minors queries through Helper. build then writes the option block, field list, config
 * filter, iteration value and the chain of #query references, and saves the per-request queries.
 * The instance, reference-representation and config-dictionary queries are referenced only by name
 * here, so they must be saved separately, for example through ExpandGraphAndStaticQuery.wrap.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.attrgraph;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphParam;
import com.lanvebex.cv.security.Security;
import com.lanvebex.misc.CloudViewName;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class Attrgraph implements Node {

	protected final ExpandGraphAndStaticQuery graphStaticQuery;
	protected final AttrgraphOption<ExpandAttrgraphOption> attrgraphOption;
	protected final ExpandAttrgraphParam attrgraphParam;
	
	/**
	 * The asserts only run with assertions enabled; otherwise a missing query shows up as a null
	 * name or text in the output. The optional bo/rel filter queries are saved only when set,
	 * because the iterative filter text written below may refer to them.
	 */
	@Override
	public void build(final StringBuilder builder, final SearchQuery searchQuery, final Security security) {
		assert !attrgraphParam.expand_iter.isNull() && !attrgraphParam.expand_iter.getOption().isEmpty();
		assert !attrgraphParam.root_query.isNull();
		assert !graphStaticQuery.instance_query.isNull();
		assert !graphStaticQuery.reference_representation_query.isNull();
		assert !graphStaticQuery.config_dico_query.isNull();
		assert !attrgraphParam.iterative_filter_query.isNull();
		assert !attrgraphParam.overloaded_minors_query.isNull();
		assert !attrgraphParam.allrefs_from_overloaded_majors_query.isNull();
		
		if (!attrgraphParam.iterative_filter_query_bo.isNull()) attrgraphParam.iterative_filter_query_bo.saveQuery(searchQuery);
		if (!attrgraphParam.type_filter_query_bo.isNull()) attrgraphParam.type_filter_query_bo.saveQuery(searchQuery);
		if (!attrgraphParam.iterative_filter_query_rel.isNull()) attrgraphParam.iterative_filter_query_rel.saveQuery(searchQuery);
		if (!attrgraphParam.type_filter_query_rel.isNull()) attrgraphParam.type_filter_query_rel.saveQuery(searchQuery);
		
		String options = attrgraphOption.get();
		// With riipath and ignoreInvalid set, options is "riipath,ignoreInvalid" and becomes
		// "{riipath,ignoreInvalid}"; when no flag is set, nothing is written and "#attrgraph("
		// follows directly.
		if (!options.isEmpty()) options = '{' + options + '}';
		builder.append("#attrgraph").append(options).append('(');
		// attrgraphField ends with a comma, so the quoted config filter follows it as the next
		// argument without a separator of its own.
		builder.append(attrgraphField);
		builder.append('"').append(attrgraphParam.config_filter.getOption()).append("\",");

		builder.append(attrgraphParam.expand_iter.getOption()).append(',');
		builder.append("#query(").append(attrgraphParam.root_query.getName()).append(") ");
		builder.append("#query(").append(graphStaticQuery.instance_query.getName()).append(") ");
		builder.append("#query(").append(graphStaticQuery.reference_representation_query.getName()).append(") ");

		builder.append("#query(").append(graphStaticQuery.config_dico_query.getName()).append(") ");
		// The iterative filter is written inline as its query text, not as a #query name reference
		// like its neighbours.
		builder.append(attrgraphParam.iterative_filter_query.getQuery()).append(' ');
		builder.append("#query(").append(attrgraphParam.overloaded_minors_query.getName()).append(") ");
		// The final "))" closes both this #query and the #attrgraph call opened above.
		builder.append("#query(").append(attrgraphParam.allrefs_from_overloaded_majors_query.getName()).append("))");
		
		attrgraphParam.root_query.saveQuery(searchQuery);
		// The multi-vault search-in-context root query is saved whenever multi-vault mode is on,
		// independently of the check made in the constructor.
		if (CVServletConfig.isMultiVault()) {
			attrgraphParam.root_query_search_in_context_mv.saveQuery(searchQuery);
		}
		attrgraphParam.overloaded_minors_query.saveQuery(searchQuery);
		attrgraphParam.allrefs_from_overloaded_majors_query.saveQuery(searchQuery);
	}

	/**
	 * Comma-terminated field list that leads the #attrgraph arguments; Attrgraph3D extends it by
	 * string concatenation, so the trailing comma must stay.
	 */
	public final static String attrgraphField = "graph,cfgdicoid," + CloudViewName.EFFECTIVITY + ",sxiclass_rules,sxiclass_staticmapping,"
			+ "sxiclass_majorid,sxiclass_minororder," + "sxiclass_isonceinstantiable," ;

	/**
	 * Overloaded minors are built against the reference-representation query, so
	 * graphStaticQuery_p must already hold its queries. The extra multi-vault root query, with the
	 * trailing true flag, is built only when the request's type query asks for search in context.
	 */
	public Attrgraph(final ExpandAttrgraphParam attrgraphParam_p, final ExpandGraphAndStaticQuery graphStaticQuery_p, CVServletParam param) {
		this.graphStaticQuery = graphStaticQuery_p;
		this.attrgraphParam = attrgraphParam_p;
		this.attrgraphOption = new AttrgraphOption<ExpandAttrgraphOption>(attrgraphParam.option);
		Helper.buildHelperGenericRootQuery(attrgraphParam.root_query, null, null, null, this.attrgraphParam.root_path_physicalid);
		if (CVServletConfig.isMultiVault() && param.getTypeQuery() != null && param.getTypeQuery().isSearchInContext) {
			Helper.buildHelperGenericRootQuery(attrgraphParam.root_query_search_in_context_mv, null, null, null, this.attrgraphParam.root_path_physicalid, true);
		}
		Helper.buildHelperIterativeFilterQuery(this.attrgraphParam);
		Helper.buildHelperOverloadedMinorsQuery(this.attrgraphParam, this.graphStaticQuery.reference_representation_query);
	}
	
	
	/**
	 * Same as the three-argument constructor, except that the multi-vault search-in-context root
	 * query is never built.
	 */
	public Attrgraph(final ExpandAttrgraphParam attrgraphParam_p, final ExpandGraphAndStaticQuery graphStaticQuery_p) {
		this.graphStaticQuery = graphStaticQuery_p;
		this.attrgraphParam = attrgraphParam_p;
		this.attrgraphOption = new AttrgraphOption<ExpandAttrgraphOption>(attrgraphParam.option);
		Helper.buildHelperGenericRootQuery(this.attrgraphParam.root_query, null, null, null, this.attrgraphParam.root_path_physicalid);
		Helper.buildHelperIterativeFilterQuery(this.attrgraphParam);
		Helper.buildHelperOverloadedMinorsQuery(this.attrgraphParam, this.graphStaticQuery.reference_representation_query);
	}

}
