/*
 * Produces the 3D variant of the attrgraph expression, adding matrix, inverse-matrix and octree
 * fields, an inline volume filter and an octree query reference. It can switch to
 * "#attrgraphinverted" when the volume filter is inverted. The constructors prepare the root, 3D
 * iterative-filter and overloaded-minors queries, and either build a volume filter from the
 * request or install NoFilter. Static queries are referenced through Expand3DGraphAndStaticQuery's
 * name constants, so the octree reference resolves only if an Expand3DGraphAndStaticQuery has
 * saved its queries on the same SearchQuery.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.Attrgraph;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.volume.NoFilter;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class Attrgraph3D implements Node {
	
	public final ExpandGraphAndStaticQuery graphStaticQuery;
	public final Attrgraph3DOption<Expand3DAttrgraphOption> attrgraphOption;
	public final Expand3DAttrgraphParam attrgraphParam;
	public final VolumeFilterParam volumeFilterParam;
	
	/**
	 * Same argument order as Attrgraph.build, except that the volume filter expression is written
	 * right after the config filter and the octree reference is appended last.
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
		if (!options.isEmpty()) options = '{' + options + '}';
		// volumeFilterParam is null only after the constructor that takes an
		// Expand3DAttrgraphParam directly, so that path always writes the plain "#attrgraph".
		if (volumeFilterParam != null && volumeFilterParam.isInverted()) {
			builder.append("#attrgraphinverted");
		} else {
			builder.append("#attrgraph");
		}
		builder.append(options);
		builder.append('(');
		builder.append(attrgraphVolumeField);
		builder.append('"').append(attrgraphParam.config_filter.getOption()).append("\",");
		
		// The volume filter node writes its own text and may save its own queries; the comma that
		// follows separates it from the iteration value.
		attrgraphParam.volume_filter_query.build(builder, searchQuery, security);
		
		builder.append(',');

		builder.append(attrgraphParam.expand_iter.getOption()).append(',');
		builder.append("#query(").append(attrgraphParam.root_query.getName()).append(") ");
		// These names are static constants, so they match whatever static-query object registered
		// them, not necessarily graphStaticQuery.
		builder.append("#query(").append(Expand3DGraphAndStaticQuery.instance_query_name).append(") ");
		builder.append("#query(").append(Expand3DGraphAndStaticQuery.reference_representation_query_name).append(") ");

		builder.append("#query(").append(Expand3DGraphAndStaticQuery.config_dico_query_name).append(") ");
		
		builder.append(attrgraphParam.iterative_filter_query.getQuery()).append(' ');
		builder.append("#query("+attrgraphParam.overloaded_minors_query.getName()).append(") ");
		builder.append("#query("+attrgraphParam.allrefs_from_overloaded_majors_query.getName()).append(") ");
		// The octree query is registered only by Expand3DGraphAndStaticQuery.saveQuery; the "))"
		// closes this #query and the outer call.
		builder.append("#query("+Expand3DGraphAndStaticQuery.octree_query_name).append("))");
	
		attrgraphParam.root_query.saveQuery(searchQuery);
		if (CVServletConfig.isMultiVault()) {
			attrgraphParam.root_query_search_in_context_mv.saveQuery(searchQuery);
		}
		attrgraphParam.overloaded_minors_query.saveQuery(searchQuery);
		attrgraphParam.allrefs_from_overloaded_majors_query.saveQuery(searchQuery);	
	}

	/**
	 * Base field list followed by "matrix,invmatrix,octree,", still ending with a comma so the
	 * quoted config filter can follow.
	 */
	public final static String attrgraphVolumeField = Attrgraph.attrgraphField + "matrix,invmatrix,octree,"; 
	
	/**
	 * The cast fails with ClassCastException unless the request's attrgraphParam is an
	 * Expand3DAttrgraphParam. Options come from the request's getOption3D, not from the param
	 * object. volumeFilterParam must be non-null because its volume filter is read for
	 * buildHelperVolumeFilter, which receives the static queries too.
	 */
	public Attrgraph3D(final Expand3DQueryParam expand3DQueryParam_p, final ExpandGraphAndStaticQuery graphStaticQuery_p, CVServletParam servletParam) {
		this.graphStaticQuery = graphStaticQuery_p;
		this.attrgraphOption = new Attrgraph3DOption<Expand3DAttrgraphOption>(expand3DQueryParam_p.getOption3D());
		this.attrgraphParam = (Expand3DAttrgraphParam) expand3DQueryParam_p.attrgraphParam;
		this.volumeFilterParam = expand3DQueryParam_p.volumeFilterParam;

		Helper.buildHelperGenericRootQuery(attrgraphParam.root_query, null, null, null, expand3DQueryParam_p.attrgraphParam.root_path_physicalid);
		if (CVServletConfig.isMultiVault() && servletParam.getTypeQuery() != null && servletParam.getTypeQuery().isSearchInContext) {
					Helper.buildHelperGenericRootQuery(attrgraphParam.root_query_search_in_context_mv, null, null, null, expand3DQueryParam_p.attrgraphParam.root_path_physicalid, true);
				}
		Helper.buildHelperIterativeFilter3DQuery(this.attrgraphParam);
		Helper.buildHelperOverloadedMinorsQuery(this.attrgraphParam, this.graphStaticQuery.reference_representation_query);
		Helper.buildHelperVolumeFilter(this.attrgraphParam, this.volumeFilterParam.getVolumeFilter(), this.graphStaticQuery);

	}

	/**
	 * Same as the three-argument constructor without the multi-vault search-in-context root query.
	 */
	public Attrgraph3D(final Expand3DQueryParam expand3DQueryParam_p, final ExpandGraphAndStaticQuery graphStaticQuery_p) {
		this.graphStaticQuery = graphStaticQuery_p;
		this.attrgraphOption = new Attrgraph3DOption<Expand3DAttrgraphOption>(expand3DQueryParam_p.getOption3D());
		this.attrgraphParam = (Expand3DAttrgraphParam) expand3DQueryParam_p.attrgraphParam;
		this.volumeFilterParam = expand3DQueryParam_p.volumeFilterParam;
		
		Helper.buildHelperGenericRootQuery(this.attrgraphParam.root_query, null, null, null, expand3DQueryParam_p.attrgraphParam.root_path_physicalid);
		Helper.buildHelperIterativeFilter3DQuery(this.attrgraphParam);
		Helper.buildHelperOverloadedMinorsQuery(this.attrgraphParam, this.graphStaticQuery.reference_representation_query);
		Helper.buildHelperVolumeFilter(this.attrgraphParam, this.volumeFilterParam.getVolumeFilter(), this.graphStaticQuery);
	}
	
	
	/**
	 * For callers that have no request-level volume filter: volumeFilterParam stays null, options
	 * come from the param itself, and NoFilter is installed so that build can still write a volume
	 * filter argument.
	 */
	public Attrgraph3D(final Expand3DAttrgraphParam attrgraph3DParam_p, final ExpandGraphAndStaticQuery graphStaticQuery_p) {
		this.graphStaticQuery = graphStaticQuery_p;
		this.attrgraphParam = attrgraph3DParam_p;
		this.attrgraphOption = new Attrgraph3DOption<Expand3DAttrgraphOption>(attrgraph3DParam_p.getOption3D());
		this.volumeFilterParam = null;
		
		Helper.buildHelperGenericRootQuery(this.attrgraphParam.root_query, null, null, null, this.attrgraphParam.root_path_physicalid);
		Helper.buildHelperIterativeFilter3DQuery(this.attrgraphParam);
		Helper.buildHelperOverloadedMinorsQuery(this.attrgraphParam, this.graphStaticQuery.reference_representation_query);
		this.attrgraphParam.volume_filter_query = new NoFilter();
	}
}
