/*
 * Turns one search request's parameters into a search query carrying returned metas, a list of
 * sub-queries, paging and facet settings. The constructor copies the selections out of the request
 * parameters. buildSearchQuery then gathers sort and file metas and adds the user, refine,
 * business-object-only and service sub-queries. It lets the enhanceSearchQuery hook act on those,
 * then adds resource id restrictions and the sort, and passes the finished list to Security to
 * produce the "qt" parameter. Subclasses change behaviour by overriding the protected hooks, whose
 * defaults return -1, an empty map or the query type unchanged.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.cvsearchclient.SearchQueryExt;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.query.utils.CVQuery;
import com.lanvebex.cv.query.QueryBuilderUtils.Option;
import com.lanvebex.cv.query.utils.RefineQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.query.utils.SortQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.federated_search.NameMapping;
import com.lanvebex.federated_search.fcs.Mode;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamInterface;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.lanvebex.misc.CloudViewName;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class SearchQueryBuilder extends BuildQuery implements SearchQueryBuilderLight {
  
	private static final Logger logger = Log.logger(SearchQueryBuilder.class);
	
  /**
   * Read twice: the constructor copies selections from it, and buildSearchQuery reads the refine,
   * synthesis, CSL and UOM values from it again at build time.
   */
  protected final SearchQueryParamInterface queryParam;

  /**
   * Paging values stored as strings; buildSearchQuery sends nresults as "hf" and start as "b".
   */
  private final Option nresults;

  private final Option start;

  /**
   * Null means no sort; buildSearchQuery and getMultiOrderAttr both test for null before using it.
   */
  private SortQuery sortQuery = null;

  private final List<String> selectAttr, selectSnippets, selectSynthesis, selectExcludeSynthesis;

  private final List<FileType> selectFile;

  private final List<String> selectCSL;

  private final List<String> selectUOM;

  protected final NameMapping.QueryMappingProcessor queryMappingProcessor;

  protected final AvailableQueryEnum queryType;

  protected SearchQueryBuilder(AvailableQueryEnum queryType, SearchQueryParamInterface queryParam, SortQuery multiOrder) {
    sortQuery = multiOrder;
    this.queryType = queryType;
    this.queryParam = queryParam;
    this.queryMappingProcessor = new NameMapping.QueryMappingProcessor();
    // String.valueOf turns the numeric count into the option text, so 20 becomes "20".
    this.nresults = new Option(String.valueOf(queryParam.getNresults()));
    this.start = new Option(String.valueOf(queryParam.getStart()));
    this.selectAttr = CloudViewName.extractDs6wPredicates(queryParam.getSelectPredicate());
    this.selectSnippets = CloudViewName.extractDs6wPredicates(queryParam.getSelectSnippets());
    this.selectSynthesis = CloudViewName.extractDs6wPredicates(queryParam.getSelectSynthesis());
    this.selectExcludeSynthesis = CloudViewName.extractDs6wPredicates(queryParam.getSelectExcludeSynthesis());
    this.selectFile = FileType.getFCSFileTypes(queryParam.getSelectFile());
    this.selectCSL = queryParam.getSelectCSL();
    this.selectUOM = queryParam.getSelectUOM();

  }

  /**
   * Builds meta query. Don't forget : those are the metas which will be returned in the answer
   */
  protected String buildMetaQuery(Collection<String> metaArrayToAdd) {
    // Three fixed metas always come first, followed by the escaped selected attributes and
    // snippets, CSL and UOM metas, and finally the caller's extra metas, each followed by a comma.
    StringBuilder st = new StringBuilder(512);
    st.append("mxobjecttype").append(',');
    st.append("physicalid").append(',');
    st.append("taxonomies").append(',');
    for (String ds6wStruct : selectAttr) {
      st.append(CloudViewName.escapeFieldName(ds6wStruct)).append(',');
    }
    for (String ds6w : selectSnippets) {
      st.append(CloudViewName.escapeFieldName(ds6w)).append(',');
    }

    // "ds6w" is requested only in mono mode, when the synthesis attribute is wanted but full
    // synthesis is not.
    if (isMono6W() && !queryParam.getWithSynthesis() && queryParam.getWithSynthesisAttribute()) {
      st.append("ds6w").append(',');
    }
    for (String select_csl : queryParam.getSelectCSL()) {
      st.append(CloudViewName.linktypetometa(select_csl)).append(',');
    }
    for (String select_uom : queryParam.getSelectUOM()) {
      st.append(CloudViewName.uomtometa(select_uom)).append(',');
    }
    for (String metaQuery : metaArrayToAdd) {
      st.append(metaQuery).append(',');
    }
    // The fixed metas ensure there is always a trailing comma to drop; with nothing selected the
    // result is "mxobjecttype,physicalid,taxonomies".
    st.setLength(st.length() - 1);// delete last comma
    return st.toString();
  }

  /**
   * Null or empty id lists add nothing; otherwise the inclusion list becomes one ELLQL sub-query
   * and the exclusion list another, wrapped in "#not(" and ")". Buffers are sized at 50 characters
   * per id.
   */
  protected void buildResourceIdRestrictions(List<CVQuery> mapQueries) {
    if ((queryParam.getResourceIdIn() != null) && !queryParam.getResourceIdIn().isEmpty()) {
      StringBuilder sb = new StringBuilder(queryParam.getResourceIdIn().size() * 50);
      Helper.buildListPhysicalID(queryParam.getResourceIdIn(), sb);
      mapQueries.add(new SingleQuery("resourceid_in", QueryType.ELLQL, sb.toString()));
    }
    if ((queryParam.getResourceIdNotIn() != null) && !queryParam.getResourceIdNotIn().isEmpty()) {
      StringBuilder sb = new StringBuilder(queryParam.getResourceIdNotIn().size() * 50).append("#not(");
      Helper.buildListPhysicalID(queryParam.getResourceIdNotIn(), sb);
      mapQueries.add(new SingleQuery("resourceid_notin", QueryType.ELLQL, sb.append(")").toString()));
    }
  }

  /**
   * Restricts hits to business objects through a UQL sub-query.
   */
  protected void boOnlyQuery(List<CVQuery> queries) {
    queries.add(new SingleQuery("boOnly_query", QueryType.UQL, "mxobjecttype:BUSINESSOBJECT"));
  }

  /**
   * Adds a UQL restriction whose text comes from getUQLQueryForService for the given service.
   */
  protected void serviceQuery(List<CVQuery> queries, AvailableService.Service service) {
    queries.add(new SingleQuery("service_query", QueryType.UQL, getUQLQueryForService(service)));
  }
  
  /**
   * The user's raw query text is passed through the name mapping before it joins the list; the
   * mapping may throw InvalidQueryParameterException.
   */
  protected void userQuery(List<CVQuery> queries) throws InvalidQueryParameterException {
    SingleQuery sq = new SingleQuery("search_query", QueryType.UQL, queryParam.getQuery());
    sq.mapping(queryMappingProcessor);
    queries.add(sq);
  }

  /**
   * Makes several query check/operation. 
   * user will overwrite this to add more operations on the search query
   * 
   * @return {@link AvailableQueryEnum}
   */
  protected AvailableQueryEnum enhanceSearchQuery(CVServletParam servletParam, Security security, SearchQuery ellqlsearch, List<CVQuery> queries) throws InvalidQueryParameterException {
    // Default hook leaves the queries untouched; the type it returns is the one later passed to
    // setDs6wLogicFacets.
    return queryType;
  }

  @Override
  public SearchQueryExt buildSearchQuery(CVServletParam servletParam, Security security, FileBackend file) throws InvalidQueryParameterException {

    List<CVQuery> queries = new ArrayList<>();

    // Label is query type, request label and label id joined by underscores, for example type T,
    // label "x" and id "7" give "T_x_7".
    SearchQueryExt res = new SearchQueryExt(queryType.name() + "_" + queryParam.getLabel() + "_" + servletParam.getLabelID(), servletParam.getTypeQuery());

    // LinkedHashSet drops duplicates while keeping sort metas ahead of file metas.
    Set<String> metaToAdd = new LinkedHashSet<>();
    if(sortQuery != null) {
      metaToAdd.addAll(sortQuery.getOrderMetas());
    }
    if(file!=null){
      file.metas(selectFile, metaToAdd::add);
    }
    res.setParameter("use_logic_hit_metas", buildMetaQuery(metaToAdd));
    res.setParameter("allow_unknown_hit_meta", "true");
    
    // Order matters: enhanceSearchQuery sees only the user, refine, business-object and service
    // queries, because resource restrictions and the sort are added after it.
    userQuery(queries);
    // add potential refine query to the other queries
    queries.add(new RefineQuery(queryParam.getRefine(), isMono6W()));

    boOnlyQuery(queries);

    serviceQuery(queries, AvailableService.Service.FTS);

    // ALLOW EXECUTION OF QUERY PROCESSING MODIFIER
    AvailableQueryEnum type = this.enhanceSearchQuery(servletParam, security, res, queries);

    // resourceid_in and resourceid_notin restrictions requested by the user
    this.buildResourceIdRestrictions(queries);

    if(sortQuery != null) {
      // sort query : order attributes which appears in logical metas
      sortQuery.saveQuery(res, queries);
    }

    // Security must run last, once every sub-query is in the list, since it builds the secured
    // query from the whole list.
    res.setParameter("qt", security.buildSecuredQuery(res, queries));
    res.setParameter("debug", "-ellql");
    res.setParameter("hf", nresults.getOption());
    res.setParameter("b", start.getOption());

    // The refine map is forwarded for synthesis only when synthesis refine is requested; otherwise
    // an empty map is sent.
    servletParam.setDs6wLogicFacets(type, res, CollectionUtils.nonNullList(queryParam.getSelectSynthesis()), this.getMaxQueryTimeMS(), this.getMaxTotalTimeMS(), this.getMaxHitsPerSlice(),
        queryParam.getWithSynthesis(), queryParam.getWithSynthesisAttribute(), (queryParam.getWithSynthesisRefine()) ? queryParam.getRefine() : Collections.emptyMap(), isMono6W(),
        getFacetParams());
    logger.debug("[FEDSEARCH_QUERY] {}", res.toString());

    // Removes any "tenant_query" parameter set earlier in the build when the configuration says
    // multi-vault distinction is ignored.
    if ((CVServletConfig.isMultiVaultDistinctIgnored())) {
      res.removeParameter("tenant_query");
    }

    return res;
  }

  /**
   * Each of the three limit hooks defaults to -1 and is read only when building facets; subclasses
   * override them.
   */
  protected int getMaxHitsPerSlice(){
    return -1;
  }
  
  protected int getMaxTotalTimeMS(){
    return -1;
  }
  
  protected int getMaxQueryTimeMS(){
    return -1;
  }

  @Override
  public List<String> getSelectAttr() {
    return selectAttr;
  }

  @Override
  public List<String> getSelectSnippets() {
    return selectSnippets;
  }

  @Override
  public List<String> getSelectSynthesis() {
    return selectSynthesis;
  }

  @Override
  public List<String> getSelectExcludeSynthesis() {
    return selectExcludeSynthesis;
  }

  @Override
  public List<String> getMultiOrderAttr() {
    // Returns an empty list rather than null when there is no sort.
    return sortQuery == null ? Collections.emptyList() : sortQuery.getOrderAttr();
  }

  @Override
  public String getLocale() {
    return this.queryParam.getLocale();
  }

  @Override
  public List<FileType> getSelectFile() {
    return this.selectFile;
  }

  @Override
  public boolean getWithPLMParam() {
    return false;
  }

  @Override
  public boolean isMono6W() {
    // A per-request mono setting wins; only when it is null does the configuration default apply.
    if(queryParam.isMono6W()!=null) {
      return queryParam.isMono6W();
    }
    return CVServletConfig.isMonoDs6wEnabled();
  }

  @Override
  public boolean withSynthesis() {
    return queryParam.getWithSynthesis();
  }

  @Override
  public boolean withSynthesisHierarchical() {
    return queryParam.getWithSynthesisHierarchical();
  }
  
  @Override
  public boolean withSynthesisAttribute() {
    return queryParam.getWithSynthesisAttribute();
  }

  @Override
  public boolean withExcludeSynthesisOnly() {
    return queryParam.getWithExcludeSynthesisOnly();
  }

  @Override
  public boolean withNLS() {
    return queryParam.getWithNLS();
  }

  @Override
  public Map<String, String> getSelectUnit() {
    return this.queryParam.getSelectUnit();
  }

  @Override
  public Mode getFCSURLMode() {
    // Null by default; subclasses supply a mode when needed.
    return null;
  }

  @Override
  public String getDOSBucket() {
    return null;
  }

  @Override
  public boolean unescapeSlashesInAttributeValues() {
    return this.queryParam.unescapeSlashesInAttributeValues();
  }

  @Override
  public List<String> getSelectCSL() {
    return this.selectCSL;
  }

	@Override
	public List<String> getSelectUOM() {
		return this.selectUOM;
	}
  
  /**
   * No facet configuration by default; subclasses override to pass facet settings through
   * setDs6wLogicFacets.
   */
  protected Map<String, IFacetsConfigurationLoader.FacetConfigParam> getFacetParams() {
  	return Collections.emptyMap();
  	}
}
