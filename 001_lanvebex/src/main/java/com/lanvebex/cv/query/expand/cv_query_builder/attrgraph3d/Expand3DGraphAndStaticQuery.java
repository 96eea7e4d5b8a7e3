/*
 * Extends the static query set with an octree query and a 3D-index iterative filter query, and
 * saves them together with the inherited four.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

public class Expand3DGraphAndStaticQuery extends ExpandGraphAndStaticQuery {
	public static final String iterative_3dindex_filter_query_name = "iterative_3dindex_filter_query";
	public static final String octree_query_name = "octree_query";

	public final SingleQuery iterative_3dindex_filter_query;
	public final SingleQuery octree_query;

	public Expand3DGraphAndStaticQuery(AvailableService.Service service, CVServletParam param) {
		super(service, param);
		// Unlike the inherited queries, the octree query gets no tenant suffix in cloud mode.
		this.octree_query = new SingleQuery(octree_query_name, QueryType.UQL, "typecode:3");
		// Always built for the EXPAND_3D service, whatever service is passed to the constructor,
		// and also without a tenant suffix.
		this.iterative_3dindex_filter_query = new SingleQuery(iterative_3dindex_filter_query_name, QueryType.UQL, BuildQuery.getUQLQueryForService(AvailableService.Service.EXPAND_3D));
	}

	/**
	 * Saves the inherited four queries first, then the two 3D queries, so one call registers every
	 * name Attrgraph3D.build refers to statically.
	 */
	@Override
	public void saveQuery(final SearchQuery searchQuery) {
		super.saveQuery(searchQuery);
		this.octree_query.saveQuery(searchQuery);
		this.iterative_3dindex_filter_query.saveQuery(searchQuery);
	}
}
