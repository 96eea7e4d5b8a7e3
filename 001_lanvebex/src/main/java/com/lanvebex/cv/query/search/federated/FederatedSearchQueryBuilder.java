/*
 * Extends the generic search query builder with the request's SpecificSourceParameter. That
 * parameter covers PLM parameter retrieval and filtering, space options (facets, mono 6W flag, DOS
 * bucket, FCS mode, non-searchable and relationship search), timeouts and search-in-context
 * expansion. Each override falls back to the parent's behaviour, or to -1 or null, when that
 * parameter is null or lacks the section it needs. getWithPLMParam and buildMetaQuery together
 * make hits carry the "allplmparam" meta that FederatedSearchProcessor decodes.
 */
package com.lanvebex.cv.query.search.federated;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.cvsearchclient.SearchQueryExt;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.expand.ExpandQueryBuilder;
import com.lanvebex.cv.query.expand.expand3d.Expand3DQueryBuilder;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.cv.query.search.SearchQueryBuilder;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.SpecificSourceParameter;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.plmparameter.QueryBuilder;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.search_in_context.SearchInContextParser;
import com.lanvebex.cv.query.utils.CVQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.query.utils.SortQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.federated_search.fcs.Mode;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamInterface;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FederatedSearchQueryBuilder extends SearchQueryBuilder {
	/**
	 * May be null; every override checks it before reading any of its sections.
	 */
	protected final SpecificSourceParameter specificParameter;

	public FederatedSearchQueryBuilder(SearchQueryParamInterface param, SpecificSourceParameter specific,
			SortQuery sortQuery) {
		super(AvailableQueryEnum.federatedsearch, param, sortQuery);
		this.specificParameter = specific;
	}

	@Override
	protected String buildMetaQuery(Collection<String> searchFields) {
		if (this.specificParameter != null && this.specificParameter.hasPLMParam()
				&& this.specificParameter.plmParamQuery.getRetrievePLMParam()) {
			// Adds to the caller's collection in place, so this meta is requested along with the
			// other search fields.
			searchFields.add("allplmparam");
		}
		return super.buildMetaQuery(searchFields);
	}

	@Override
	protected void boOnlyQuery(List<CVQuery> queries) {
		boolean hasRelationship = this.specificParameter != null
				&& this.specificParameter.spaceOptionParam.getWithRelSearch();
		// The business-object-only restriction is skipped when relationship search is enabled
		// either in servlet configuration or by the request's space options.
		if (!CVServletConfig.searchWithRelationship() && !hasRelationship) {
			super.boOnlyQuery(queries);
		}
	}

	@Override
	protected void serviceQuery(List<CVQuery> queries, AvailableService.Service indexSearchType) {
		final boolean withNonSearchable = this.specificParameter != null
				&& this.specificParameter.spaceOptionParam.getWithNonSearchableSearch();
		// Non-searchable search switches the index service from FTS to EXPAND; without specific
		// parameters FTS is used.
		if (withNonSearchable) {
			super.serviceQuery(queries, AvailableService.Service.EXPAND);
		} else {
			super.serviceQuery(queries, AvailableService.Service.FTS);
		}
	}

	@Override
	public boolean isMono6W() {
		// An explicit Boolean in the space options wins; a null value defers to the parent.
		if (this.specificParameter != null && this.specificParameter.hasSpaceOption()
				&& this.specificParameter.spaceOptionParam.enable_mono_sixw != null)
			return this.specificParameter.spaceOptionParam.enable_mono_sixw;
		return super.isMono6W();
	}

	@Override
	public boolean isExcludeRealFacets() {
		// Inverts with_synthesis_ranged: a true value gives false, so real facets are kept only
		// when ranged synthesis is requested.
		if (this.specificParameter != null && this.specificParameter.hasSpaceOption())
			return !this.specificParameter.spaceOptionParam.with_synthesis_ranged;
		return super.isExcludeRealFacets();
	}

	@Override
	protected Map<String, IFacetsConfigurationLoader.FacetConfigParam> getFacetParams() {
		if (this.specificParameter != null && this.specificParameter.hasSpaceOption()) {
			return this.specificParameter.spaceOptionParam.facetParams;
		}
		return super.getFacetParams();
	}

	@Override
	protected AvailableQueryEnum enhanceSearchQuery(CVServletParam cvParam, Security security, SearchQuery lastQuery,
			List<CVQuery> subQueries) throws InvalidQueryParameterException {
		if (specificParameter == null)
			return queryType;

		// A non-empty PLM parameter query becomes an extra sub-query, added before any
		// search-in-context sub-query.
		if (!this.specificParameter.plmParamQuery.isEmpty()) {
			subQueries.add(QueryBuilder.buildPLMParameterQuery(specificParameter.plmParamQuery));
		}

		AvailableQueryEnum res = queryType;
		SearchInContextParser contextParser = specificParameter.getSearchInContextParser();

		Expand3DQueryParam expand3DParam = contextParser.getExpand3DParam();
		ExpandQueryParam expandParam = contextParser.getExpandParam();

		Node expandQuery = null;
		// The expand parameter wins when both are present. Either branch first applies the query
		// mappings and switches the request type to federatedsearchinctx, and only then builds the
		// node, so the builder sees the in-context type.
		if (expandParam != null) {
			expandParam.mapping(this.queryMappingProcessor);
			cvParam.setTypeQuery(AvailableQueryEnum.federatedsearchinctx);
			expandQuery = ExpandQueryBuilder.buildExpandQuery(cvParam, expandParam);
			res = AvailableQueryEnum.expand;
		} else if (expand3DParam != null) {
			expand3DParam.mapping(this.queryMappingProcessor);
			cvParam.setTypeQuery(AvailableQueryEnum.federatedsearchinctx);
			expandQuery = Expand3DQueryBuilder.buildExpandQuery(cvParam, expand3DParam);
			res = AvailableQueryEnum.expand3D;
		}
		// The node is rendered against the last query and the security settings into a single
		// ELLQL sub-query named "search_in_ctx_query".
		if (expandQuery != null) {
			StringBuilder builder = new StringBuilder(1024);
			expandQuery.build(builder, lastQuery, security);
			subQueries.add(new SingleQuery("search_in_ctx_query", QueryType.ELLQL, builder.toString()));
		}

		// With several vaults the search query records cvParam's type: federatedsearchinctx after
		// a context expansion, and the incoming type otherwise.
		if (CVServletConfig.isMultiVault() && lastQuery instanceof SearchQueryExt) {
			((SearchQueryExt) lastQuery).queryType = cvParam.getTypeQuery();
		}
		// Returns expand or expand3D when a search context was applied, and this builder's own
		// query type otherwise.
		return res;
	}

	@Override
	protected int getMaxQueryTimeMS() {
		// With no specific parameters this and the two limits below are -1; otherwise each comes
		// from timeoutsParam.
		return this.specificParameter == null ? -1 : this.specificParameter.timeoutsParam.getMaxQueryTimeMS();
	}

	@Override
	protected int getMaxTotalTimeMS() {
		return this.specificParameter == null ? -1 : this.specificParameter.timeoutsParam.getMaxTotalTimeMS();
	}

	@Override
	protected int getMaxHitsPerSlice() {
		return this.specificParameter == null ? -1 : this.specificParameter.timeoutsParam.getMaxHitsPerSlice();
	}

	@Override
	public boolean getWithPLMParam() {
		// Read once by the FederatedSearchProcessor constructor to decide whether hits are decoded
		// for PLM parameters.
		return this.specificParameter != null && this.specificParameter.plmParamQuery.getRetrievePLMParam();
	}

	@Override
	public Mode getFCSURLMode() {
		if (this.specificParameter != null && this.specificParameter.hasSpaceOption())
			return this.specificParameter.spaceOptionParam.fcsRedirectURL();
		return null;
	}

	@Override
	public String getDOSBucket() {
		if (this.specificParameter != null && this.specificParameter.hasSpaceOption())
			return this.specificParameter.spaceOptionParam.dosBucket();
		return null;
	}
}
