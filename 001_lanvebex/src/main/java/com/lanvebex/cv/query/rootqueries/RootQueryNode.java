/*
 * Builds a find-graph-roots search over the attrgraph volume field from three named UQL
 * subqueries: instances, references or representations, and octree entries. The constructor fixes
 * each subquery's text once from the servlet parameters. build then sets the streaming and paging
 * parameters on the SearchQuery, appends the expression that cites the subqueries by name, and
 * saves all three onto that same SearchQuery.
 */
package com.lanvebex.cv.query.rootqueries;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Attrgraph3D;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

public class RootQueryNode implements Node {
  public final SingleQuery instance_query;
  public final SingleQuery reference_representation_query;
  public final SingleQuery octree_query;
  public final RootQueryParam param;
  
  public RootQueryNode(RootQueryParam param, CVServletParam cvServletParam) {
    
    this.param = param;
    
    // Tenant clause shared by the instance and reference subqueries; for tenant t1 the instance
    // text becomes "typecode:2 AND tenant:t1".
    String ver = " AND tenant:" + cvServletParam.getTenant();
    octree_query = new SingleQuery("octree_query", QueryType.UQL, "typecode:3");
    instance_query = new SingleQuery("instance_query", QueryType.UQL, "typecode:2" + ver);
    reference_representation_query = new SingleQuery("reference_representation_query", QueryType.UQL,
        "(typecode:0 OR typecode:1)" + ver + " AND "
            + BuildQuery.getUQLQueryForService(
            cvServletParam.id,
            AvailableService.Service.EXPAND_3D));
  }
  
  @Override
  public void build(StringBuilder builder, SearchQuery searchQuery, Security security) {
    searchQuery.setParameter("streaming", "true");
    // The hf parameter takes the requested root count from param.nRoots.
    searchQuery.setParameter("hf", Integer.toString(param.nRoots));
    searchQuery.setParameter("synthesis", "false");
    searchQuery.setParameter("use_logic_facets", "false");
    searchQuery.setParameter("relevance", "false");
    searchQuery.setParameter("s", "0");
    
    builder.append("#find_graph_roots(");
    builder.append(Attrgraph3D.attrgraphVolumeField);
    
    // Inject queries in order
    builder.append("#query(").append("instance_query").append(')');
    builder.append("#query(").append("reference_representation_query").append(')');
    builder.append("#query(octree_query").append(')');
    builder.append(")");
    
    // The subqueries are saved only after the expression text is built, all onto the searchQuery
    // passed in.
    octree_query.saveQuery(searchQuery);
    instance_query.saveQuery(searchQuery);
    reference_representation_query.saveQuery(searchQuery);
  }
}
