/*
 * Shared base of expand query builders: the constructor maps and checks the parsed parameters,
 * creates the named SearchQuery, and derives the select and option parts from them. Getters then
 * expose the select lists to the writers, and subclasses supply buildExpandQuery, which fills in
 * the query text.
 */
package com.lanvebex.cv.query.expand.expand;

import com.lanvebex.cv.CVServletConfig;
import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.FCSUtils;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderLight;
import com.lanvebex.cv.query.expand.cv_query_builder.option.ExpandOption;
import com.lanvebex.cv.query.expand.cv_query_builder.option.Select;
import com.lanvebex.cv.query.expand.query_param.ExpandQueryParamInterfaceForBuilder;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandMiscParam;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandSelectParam;
import com.lanvebex.federated_search.AttrName2CVName;
import com.lanvebex.federated_search.NameMapping;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.List;
import java.util.Map;

/**
 * 
 * build query parameter for an expand request on the CV instance
 *
 *
 */
public abstract class ExpandQueryBuilderUtils extends QueryBuilderUtils implements ExpandQueryBuilderLight {
	
	// name of the class for logging context
	protected static final String className = ExpandQueryBuilderUtils.class.getSimpleName();


	protected final CVServletParam cvServletParam;

	// name of recursive service	
	protected final String expandService;

	protected final Select select;
	protected final ExpandOption option;
	protected final SearchQuery searchQuery;

	/**
	 * Called from the constructor after searchQuery is assigned, as are buildExpandOption and
	 * buildStarPH; overrides run before subclass fields are set.
	 */
	protected Select buildExpandSelect(ExpandSelectParam selectParam) {
		return new Select(selectParam, searchQuery);
	}

	protected ExpandOption buildExpandOption(ExpandMiscParam miscParam) {
		return new ExpandOption(miscParam, cvServletParam.getOutputParam().format, searchQuery);
	}
		
	protected void buildStarPH() {
		// enable the automatic wildcard processing when configured
		if(CVServletConfig.expandAutoWildcard()) {
			// The dp parameter is set only when the configuration enables it; otherwise it is left
			// untouched.
			searchQuery.setParameter("dp", "starPH");
		}
	}

	protected abstract void buildExpandQuery();

	/**
	 * 
	 * @param cvServletParam raw query parameter
	 * @param eqp structured and semantically parsed recursive query parameter
	 * @param expandService name of recursive service	
	 * @throws InvalidQueryParameterException invalid value for parameter
	 */
	protected ExpandQueryBuilderUtils(CVServletParam cvServletParam, ExpandQueryParamInterfaceForBuilder eqp, String expandService) throws InvalidQueryParameterException {
		this.expandService = expandService;
		NameMapping.QueryMappingProcessor processor = new NameMapping.QueryMappingProcessor();
		this.cvServletParam = cvServletParam;
		// Mapping runs before check, so validation sees the parameters after name mapping.
		eqp.mapping(processor);
		eqp.check(this.cvServletParam.id);
		// The query name is queryType_label_labelID, joined with underscores.
		searchQuery = new SearchQuery(eqp.getQueryType() + '_' + eqp.getLabel() + '_' + this.cvServletParam.getLabelID());
		// Must follow the searchQuery assignment, because both builders receive the searchQuery
		// field, which is null before it.
		select = buildExpandSelect(eqp.getSelect());
		option = buildExpandOption(eqp.getMisc());
		buildStarPH();
	}

	@Override
	public SearchQuery getSearchQuery() {
		// Logs the full query text at debug level on every call.
		Log.logger.debug("[{}][{}][{}_SEARCH_QUERY] {}", cvServletParam.id, className, expandService, searchQuery.toString());
		return searchQuery;
	}

	@Override
	public List<AttrName2CVName> getSelectBo() {
		// Returns the list held by select itself, not a copy.
		return select.selectBo;
	}

	@Override
	public List<AttrName2CVName> getSelectRel() {
		return select.selectRel;
	}

	@Override
	public List<FCSUtils.FileType> getComputeSelectBo() {
		return select.computeSelectBo;
	}

	@Override
	public List<AttrName2CVName> getSelectDs6wFacet() {
		return select.selectFacet;
	}

	@Override
	public Map<String, String> getPredicateUnit() {
		return select.predicateUnit;
	}

	@Override
	public boolean withBoundingBox() {
		// bounding boxes are not supported for expand
		return false;
	}

	@Override
	public boolean withIcon() {
		return select.withIcon();
	}

}
