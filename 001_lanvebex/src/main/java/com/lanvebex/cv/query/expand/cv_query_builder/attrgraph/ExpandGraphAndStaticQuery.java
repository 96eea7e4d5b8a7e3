/*
 * Holds the static UQL queries shared by expand expressions: instances,
 * references/representations, the config dictionary and a service-specific full graph. Each has a
 * fixed name by which expressions refer to it. saveQuery registers all of them on a SearchQuery,
 * and wrap ties that registration to the building of another node.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.attrgraph;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

public class ExpandGraphAndStaticQuery {

	public static final String instance_query_name = "instance_query";
	public static final String reference_representation_query_name = "reference_representation_query";
	public static final String fullgraph_query_name = "fullgraph_query";
	public static final String config_dico_query_name = "config_dico_query";

	public final SingleQuery instance_query;
	public final SingleQuery reference_representation_query;
	public final SingleQuery fullgraph_query;
	public final SingleQuery config_dico_query;
	
	public ExpandGraphAndStaticQuery(AvailableService.Service service, CVServletParam param) {
		// In cloud mode every query gets a tenant restriction. For tenant t1 the instance query
		// becomes "typecode:2 AND tenant:t1"; otherwise the queries are used as they are.
		String suffixUQL = "";
		if (param.isCloud())
			suffixUQL = " AND tenant:" + param.getTenant();
		this.instance_query = new SingleQuery(instance_query_name, QueryType.UQL, "typecode:2"+suffixUQL);
		this.reference_representation_query = new SingleQuery(reference_representation_query_name, QueryType.UQL, "(typecode:0 OR typecode:1)"+suffixUQL);
		this.config_dico_query = new SingleQuery(config_dico_query_name, QueryType.UQL, "type:Model"+suffixUQL);
		// Only the full-graph query depends on the service argument; the other three are fixed
		// typecode/type filters.
		this.fullgraph_query = new SingleQuery(fullgraph_query_name, QueryType.UQL, BuildQuery.getUQLQueryForService(service)+suffixUQL);
	}
	
	/**
	 * Registers all four queries, so the name constants become resolvable for any expression built
	 * against this SearchQuery.
	 */
	public void saveQuery(final SearchQuery searchQuery) {
		this.instance_query.saveQuery(searchQuery);
		this.reference_representation_query.saveQuery(searchQuery);
		this.fullgraph_query.saveQuery(searchQuery);
		this.config_dico_query.saveQuery(searchQuery);
	}
	
	/**
	 * The returned node saves these static queries before the inner node builds, so the #query
	 * names that inner node writes are registered in the same SearchQuery.
	 */
	public Node wrap(Node node) {
		return new Node() {
			@Override
			public void build(StringBuilder builder, SearchQuery searchQuery, Security security) {
				ExpandGraphAndStaticQuery.this.saveQuery(searchQuery);
				node.build(builder, searchQuery, security);
			}
		};
	}
	

}
