/*
 * Builds the search query that finds graph roots. The constructor turns the request flags into the
 * selected fields and prepares three named UQL sub-queries. buildExpandQuery then registers the
 * select and those sub-queries on a new SearchQuery and refers to them by name inside a
 * #find_graph_roots query template. The other overrides return fixed values.
 */
package com.lanvebex.cv.query.rootqueries;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.cvsearchclient.SearchQueryExt;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderLight;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Attrgraph3D;
import com.lanvebex.cv.query.expand.cv_query_builder.option.Select;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandSelectParam;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

import java.util.Collection;

public class RootQueryBuilder implements ExpandQueryBuilderLight{

	private final Select select;
	private final SingleQuery octree_query;
	private final SingleQuery instance_query;
	private final SingleQuery reference_representation_query;
	private final int nRoots;

	public RootQueryBuilder(RootQueryParam rootQueryParam, CVServletParam cvServletParam) {
		ExpandSelectParam expandSelectParam = new ExpandSelectParam();
		// With the defaults (returnIds true, returnNames false) only the four id fields are
		// selected; turning on both flags adds ds6w:label as a fifth field.
		if(rootQueryParam.returnIds) {
			expandSelectParam.selectBo.add(RootQueryConstants.PHYID);
			expandSelectParam.selectBo.add(RootQueryConstants.MAJID);
			expandSelectParam.selectBo.add(RootQueryConstants.LOID);
			expandSelectParam.selectBo.add(RootQueryConstants.TYPE);
		}
		if(rootQueryParam.returnNames) {
			expandSelectParam.selectBo.add(RootQueryConstants.DS6WLABEL);
		}
		// In cloud mode the tenant clause is appended to the instance and reference/representation
		// sub-queries, so tenant t1 gives "typecode:2 AND tenant:t1"; the octree sub-query is
		// built without it.
		String tenant_filter = cvServletParam.isCloud() ? " AND tenant:"+cvServletParam.getTenant() : "";
		nRoots = rootQueryParam.nRoots;
		select = new Select(expandSelectParam);
		octree_query = new SingleQuery("octree_query", QueryType.UQL, "typecode:3");
		instance_query = new SingleQuery("instance_query", QueryType.UQL, "typecode:2"+tenant_filter);
		reference_representation_query = new SingleQuery("reference_representation_query", QueryType.UQL, "(typecode:0 OR typecode:1)"+tenant_filter+" AND "+ BuildQuery.getUQLQueryForService(AvailableService.Service.EXPAND_3D));
	}

	@Override
	public ExpandQueryBuilderLight removeCountQueryOption() {
		return this;
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public Select getSelect() {
		return select;
	}

	@Override
	public int getOutputVersion() {
		return 1;
	}

	@Override
	public SearchQuery buildExpandQuery(CVServletParam cvServletParam, com.lanvebex.cv.security.Security security, 
			FileBackend fileBackend, Collection<String> p_returned_extensions) {
		SearchQuery searchQuery = new SearchQueryExt("RootQueryELLQLServlet_"+cvServletParam.id, cvServletParam.getTypeQuery());
		select.saveQuery(searchQuery, cvServletParam, fileBackend, p_returned_extensions, AvailableQueryEnum.rootQueries);
		// The sub-queries are saved under the same names the template refers to below, so renaming
		// one means changing both places.
		octree_query.saveQuery(searchQuery);
		instance_query.saveQuery(searchQuery);
		reference_representation_query.saveQuery(searchQuery);

		// #find_graph_roots(<volume field>#query(instance)#query(reference/representation)#query(octree))
		StringBuilder query_template_string = new StringBuilder(1024);
		query_template_string.append(RootQueryConstants.ROOT_QUERIES_OPERATOR);

		query_template_string.append(Attrgraph3D.attrgraphVolumeField);

		// Each QUERY_OPERATOR opens a parenthesis that the appended ')' closes, and the append
		// after the three sub-queries closes the one opened by ROOT_QUERIES_OPERATOR.
		query_template_string.append(RootQueryConstants.QUERY_OPERATOR).append("instance_query").append(')');
		query_template_string.append(RootQueryConstants.QUERY_OPERATOR).append("reference_representation_query").append(')');
		query_template_string.append(RootQueryConstants.QUERY_OPERATOR).append("octree_query").append(')');

		query_template_string.append(")");
		searchQuery.setParameter("streaming", "true");
		// hf comes straight from nRoots, so a request with n_roots 25 sends hf=25, and one without
		// the key sends 10.
		searchQuery.setParameter("hf", Integer.toString(nRoots));
		searchQuery.setParameter("synthesis", "false");
		searchQuery.setParameter("use_logic_facets", "false");
		searchQuery.setParameter("relevance", "false");
		searchQuery.setParameter("s", "0");
		searchQuery.setParameter(RootQueryConstants.QUERY_TEMPLATE, query_template_string.toString());

		return searchQuery;
	}

	@Override
	public String getExpandService() {
		return "ROOT";
	}

	@Override
	public boolean isFCSUrlsWarningsEnabled() {
		return false;
	}

}
