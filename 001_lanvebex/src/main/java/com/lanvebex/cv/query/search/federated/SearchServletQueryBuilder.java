/*
 * Builds an Exalead search query for a federated search request from the servlet parameters and
 * from optional source-specific parameters. The constructor maps the user query, reads the paging,
 * refine and sort options, and splits the requested files into FCS file types and an icon flag. It
 * then creates the SearchQuery and sets its hit-meta list. buildSearchQuery clears and refills the
 * sub-query list, hands it with the caller's security to the inherited buildQueryHelper, and then
 * sets paging, facet, wildcard and timeout parameters. The getters expose the resulting selections
 * to whatever reads the search results.
 */
package com.lanvebex.cv.query.search.federated;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.config.FCSURLConfig;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.fcs.FileType;
import com.lanvebex.cv.query.IconThumbnail;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.SelectFileEnum;
import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Expand3DGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.expand.ExpandQueryBuilder;
import com.lanvebex.cv.query.expand.expand3d.Expand3DQueryBuilderGeneric;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.SpecificSourceParameter;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.plmparameter.QueryBuilder;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.search_in_context.SearchInContextParser;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.query.utils.CVQuery;
import com.lanvebex.cv.query.QueryBuilderUtils.Option;
import com.lanvebex.cv.query.utils.RefineQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.query.utils.SortQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.federated_search.AttrName2CVName;
import com.lanvebex.federated_search.NameMapping;
import com.lanvebex.federated_search.fcs.Mode;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamInterface;
import com.lanvebex.misc.CloudViewName;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchServletQueryBuilder extends BuildQuery implements SearchQueryBuilderLight{

	/**
	 * Used only as a tag in the debug log line written by buildSearchQuery.
	 */
	private static final String className = SearchServletQueryBuilder.class.getSimpleName();

	
	protected final SearchQueryParamInterface queryParam;
	protected final SpecificSourceParameter specificParameter;
	
	protected final SingleQuery query;
	private final Option nresults;
	private final Option start;
	private final RefineQuery refine;		
	private final SortQuery sort;
	/**
	 * Holds the sub-queries that are combined into the final query. buildSearchQuery clears it
	 * first, so a second call rebuilds the list rather than appending to it.
	 */
	private final List<CVQuery> cvQueryList = new ArrayList<CVQuery>();
	
	
	/**
	 * These four lists are created in buildMetaQuery, which the constructor calls. After
	 * construction they are never null, and the getters return these same instances.
	 */
	private  List<AttrName2CVName> selectAttr;
	private  List<AttrName2CVName> selectSnippets;
	private  List<AttrName2CVName> selectSynthesis;
	private  List<AttrName2CVName> selectExcludeSynthesis;
	private  final AttrName2CVName orderAttr;
	private  final List<FileType> selectFile;
	/**
	 * Set by the constructor when the file selection contains the ICON entry. buildMetaQuery reads
	 * it through withIcon.
	 */
	protected boolean with_icon = false;

			
	private final String tenant;	
	protected final SearchQuery q;
		
	private final NameMapping.QueryMappingProcessor queryMappingProcessor;
	private final CVServletParam cvServletParam;

	
	/**
	 * Wraps each name in an AttrName2CVName with the flag true and appends it to result. A null
	 * list leaves result unchanged.
	 */
	private static void convertStringToAttrName2CVName(List<String> list, List<AttrName2CVName> result){
		if(list!=null){
			for(String attr: list){
				result.add(new AttrName2CVName(attr,true));
			}
		}	
	}
	
	/**
	 * Appends the first sort field's CV name, or the modified-date CV name when the order field is
	 * "relevance", in each case followed by a comma. Nothing is added when there is no order field
	 * or no first sort field. The trailing comma is trimmed later by buildMetaQuery.
	 */
	protected void buildSortMeta(StringBuilder builder){
	    final String orderField = queryParam.getOrderField();
	    if(orderField!=null && orderAttr != null){
            if (!"relevance".equals(orderField)) {
                builder.append(orderAttr.getCVName());
            } else {
                builder.append(CloudViewName.SIXW_MODIFIED_CV);
            }
            builder.append(',');         
        }
	  
	}
	
	/**
	 * Every append ends with a comma, and the three fixed metas guarantee there is at least one.
	 * For example, one select predicate gives "mxobjecttype,physicalid,taxonomies,<its CV name>,"
	 * before the final comma is cut off.
	 */
	private void buildMetaQuery(){
		StringBuilder metaString = new StringBuilder(512);
		//Must have in meta 
		metaString.append("mxobjecttype").append(',');
		metaString.append("physicalid").append(',');
		metaString.append("taxonomies").append(',');
		
		// These lists are recreated here rather than cleared, so any references handed out earlier
		// keep their old contents.
		selectAttr = new ArrayList<AttrName2CVName>();
		selectSnippets = new ArrayList<AttrName2CVName>();
		selectSynthesis = new ArrayList<AttrName2CVName>();
		selectExcludeSynthesis = new ArrayList<AttrName2CVName>();
		
		//Convert String to AttrName2CVName
		convertStringToAttrName2CVName(queryParam.getSelectPredicate(),selectAttr);
		convertStringToAttrName2CVName(queryParam.getSelectSnippets(),selectSnippets);
		convertStringToAttrName2CVName(queryParam.getSelectSynthesis(),selectSynthesis);
		convertStringToAttrName2CVName(queryParam.getSelectExcludeSynthesis(),selectExcludeSynthesis);
		
		
		// On Cloud this entry is added after the caller's exclusions, so it applies even when the
		// request names none.
		if (CVServletConfig.isCloud()) {
		    // exclude by default ds6w:organizationResponsible from synthesis on Cloud
            selectExcludeSynthesis.add(new AttrName2CVName("ds6w:organizationResponsible", true));
        }
		
		//Add Select Predicate to meta
		for(AttrName2CVName attr : selectAttr){
			metaString.append(attr.getCVName()).append(',');
		}
		//Add Select SnippetS to meta
		for(AttrName2CVName attr : selectSnippets){
			metaString.append(attr.getCVName()).append(',');
		}
		
		// Add icon metalist if icon
		if (withIcon()) {
		    for (String meta: IconThumbnail.requiredMetaList) {
		        metaString.append(meta).append(',');
		    }
		}
        
		if(!queryParam.getWithSynthesis() && queryParam.getWithSynthesisAttribute()){
			//add the ds6w meta when only the synthesis attributes are requested
			metaString.append("ds6w").append(',');
		}		
		
		//Add the field use by sort to meta
		buildSortMeta(metaString);
		
		//Add the file to meta
		for(FileType ft : selectFile){
			// Each selected file type adds three metas: its physical id, its file name and its
			// format.
			metaString.append(ft.physicalid).append(',');
			metaString.append(ft.filename).append(',');
			metaString.append(ft.sdFormat).append(',');
			
		}
		//Add the allplmparam
		if(specificParameter != null && specificParameter.hasPLMParam() &&
		        specificParameter.plmParamQuery.getRetrievePLMParam()){
		    metaString.append("allplmparam").append(',');
		}
		
		// Removes only the trailing comma left by the last append.
		metaString.setLength(metaString.length() - 1);
		q.setParameter("use_logic_hit_metas", metaString.toString());
		//Not throw Exception if logic_hitmeta is not index
		q.setParameter("allow_unknown_hit_meta","true");
	}
	
	/**
	 * Each non-empty list becomes its own ELLQL sub-query, and the not-in list reuses the same id
	 * list wrapped in #not(...). Null or empty lists add nothing. The capacity of size*50 is only
	 * a sizing estimate.
	 */
	protected void buildResourceIdRestrictions(){
		//build the list of resourceId_in and /or resourceid_notin
		if(queryParam.getResourceIdIn() != null && !queryParam.getResourceIdIn().isEmpty()) {
			StringBuilder stringb = new StringBuilder(queryParam.getResourceIdIn().size()*50);
			Helper.buildListPhysicalID(queryParam.getResourceIdIn(), stringb);
			cvQueryList.add(new SingleQuery("resourceid_in", QueryType.ELLQL, stringb.toString()));	
		}
		if(queryParam.getResourceIdNotIn() != null && !queryParam.getResourceIdNotIn().isEmpty()){
			StringBuilder stringb = new StringBuilder(queryParam.getResourceIdNotIn().size()*50).append("#not(");
			Helper.buildListPhysicalID(queryParam.getResourceIdNotIn(), stringb);
			cvQueryList.add(new SingleQuery("resourceid_notin", QueryType.ELLQL, stringb.append(")").toString()));
			
		}
	}
	
	/**
	 * The SortQuery built in the constructor writes its part into both q and the sub-query list.
	 */
	protected void buildSortQuery() {
		sort.saveQuery(q, cvQueryList);
	}
	
	protected void boOnlyQuery(){
	    //restrict the search to Business Objects only
	    final SingleQuery boSQ = new SingleQuery("boOnly_query",QueryType.UQL, "mxobjecttype:BUSINESSOBJECT");
	    cvQueryList.add(boSQ);
	}
	
	/**
	 * Builds a UQL sub-query for the given service from the request id, using the inherited
	 * getUQLQueryForService.
	 */
	protected void serviceQuery(AvailableService.Service service){
	    final SingleQuery service_sub_query = new SingleQuery("service_query",QueryType.UQL, getUQLQueryForService(cvServletParam.id, service));
	    cvQueryList.add(service_sub_query);
	}

	
	/**
	 * Called only when a search-in-context is present. When both parameters are set, the plain
	 * expand wins. When neither is set, it returns null and the caller adds nothing.
	 */
	private Node buildSearchInContextNode(final Security security){
	    final SearchInContextParser parser = specificParameter.getSearchInContextParser();
	    final Expand3DQueryParam expand3DParam = parser.getExpand3DParam();
        final ExpandQueryParam expandParam = parser.getExpandParam();
             
        //Build the expand query from whichever context parameter is set, the plain expand first
        if(expandParam != null){
            return ExpandQueryBuilder.buildExpandQuery(expandParam, new ExpandGraphAndStaticQuery(q, cvServletParam, security), q, false);
        }else if(expand3DParam != null){
            return Expand3DQueryBuilderGeneric.buildExpandQuery(expand3DParam, new Expand3DGraphAndStaticQuery(q, cvServletParam, security), q, false);
        }
        return null;
	}
	
	/**
	 * Renders the context node into ELLQL text against q and adds it as one more sub-query.
	 */
	private void addSearchInContextQuery(final Security security){
	    if(specificParameter.hasSearchInContext()){
	        final Node searchInCtxNode = buildSearchInContextNode(security);
	        if(searchInCtxNode == null){
	            //No context query to add
	            return;
	        }
	        final StringBuilder builder = new StringBuilder(1024);
	        searchInCtxNode.build(builder, q);
	        final SingleQuery sq = new SingleQuery("search_in_ctx_query", QueryType.ELLQL, builder.toString());
	        cvQueryList.add(sq);
	    }
	}
	
	
	
	/**
	 * Method to build user query 
	 * @return the mapped user query
	 * @throws InvalidQueryParameterException
	 */
	protected SingleQuery buildUserQuery() throws InvalidQueryParameterException{
		// The query text from the request becomes a UQL sub-query. Its attribute names are then
		// rewritten through the mapping processor, which can throw InvalidQueryParameterException.
		SingleQuery sq = new SingleQuery("search_query",QueryType.UQL, queryParam.getQuery());	
		sq.mapping(queryMappingProcessor);
		return sq;
	}
	
	
	protected SearchServletQueryBuilder(CVServletParam servletParam, SearchQueryParamInterface queryParam, SpecificSourceParameter specificParameter, final String labelPrefix) throws InvalidQueryParameterException{
	    this.cvServletParam = servletParam;
	    this.queryParam = queryParam;
	    this.specificParameter = specificParameter;	

		queryMappingProcessor = new NameMapping.QueryMappingProcessor();
		// Needs queryMappingProcessor, so that processor must be created on the line before this
		// one.
		query = buildUserQuery();
		nresults = new Option(String.valueOf(this.queryParam.getNresults()));
		start = new Option(String.valueOf(this.queryParam.getStart()));
		refine = new RefineQuery(this.queryParam.getRefine());		
		sort = new SortQuery(this.cvServletParam.id, this.queryParam.getMultiOrderField(),this.queryParam.getMultiOrderBy(),this.cvServletParam.getUsername());
		// orderAttr is the sort's first field and can be null. buildSortMeta then adds no sort
		// meta.
		orderAttr = sort.getFirstField();
		selectFile= new ArrayList<FileType>();

		// The assert runs only when assertions are enabled. Otherwise a null list fails with a
		// NullPointerException in the loop below.
		assert this.queryParam.getSelectFile()!= null;
		// Each entry is treated as a file-type name. The ICON entry only sets with_icon, and every
		// other name is resolved through FileType.getFCSFileType.
		for(String selectFileName : (List<String>) (List) this.queryParam.getSelectFile()){
		    if (SelectFileEnum.ICON.toString().equals(selectFileName)) {
                with_icon = true;
            } else{
                FileType fcsFileType = FileType.getFCSFileType(selectFileName);
                selectFile.add(fcsFileType);
            }
		}
		this.tenant = this.cvServletParam.getTenant();
		
		// The label joins the prefix, the request label and the label id. For example, prefix
		// "Search_", label "L" and id "7" give "Search_L_7".
		q = new SearchQuery(labelPrefix+this.queryParam.getLabel()+'_'+this.cvServletParam.getLabelID());
		
		// Must run last, because it reads selectFile, with_icon and orderAttr, and it writes its
		// parameters into q.
		buildMetaQuery();
		
	}
	
	

	
	/**
	 * Uses the "Search_" prefix and a null specific parameter, so the PLM and search-in-context
	 * steps are skipped.
	 */
	public SearchServletQueryBuilder(CVServletParam servletParam, SearchQueryParamInterface queryParam) throws InvalidQueryParameterException{
	    this(servletParam, queryParam, null, "Search_");
	}
	public SearchServletQueryBuilder(CVServletParam servletParam, SearchQueryParamInterface queryParam, SpecificSourceParameter specificParameter) throws InvalidQueryParameterException{
        this(servletParam, queryParam, specificParameter, "Search_");
    }
	
	
	public void buildSearchQuery(final Security security){
		// The user query and refine always come first. The remaining sub-queries are appended in
		// the order of the calls below.
		cvQueryList.clear();
		cvQueryList.add(query);
		cvQueryList.add(refine);	
		
		// The business-object-only restriction is added only when the configuration disallows
		// searching relationships.
		if(!CVServletConfig.searchWithRelationship()){
		    boOnlyQuery();
		}
		serviceQuery(AvailableService.Service.FTS);

		// A null specific parameter skips both the PLM-parameter query and the search-in-context
		// query.
		if(specificParameter != null){
		    if(!specificParameter.plmParamQuery.isEmpty()){
                final SingleQuery plmQuery = QueryBuilder.buildPLMParameterQuery(specificParameter.plmParamQuery);
                cvQueryList.add(plmQuery);
            }
            
            addSearchInContextQuery(security);
        }
		
		buildResourceIdRestrictions();	
		buildSortQuery();			
		// Combines the sub-query list with the indexed security, the tenant and the M1 context
		// into q. It runs after every sub-query has been added.
		buildQueryHelper(q,security.indexedSecurity,tenant,cvServletParam.getM1Context(),cvQueryList);
		
		// "hf" and "b" carry the result count and the start offset, each passed as a string.
		q.setParameter("hf", nresults.getOption());
		q.setParameter("b", start.getOption());
		
		
		//Build Facet 
		q.setParameter("use_logic_facets","ds6w");		
		
		// With synthesis on, the facet size per level comes from the configuration. With synthesis
		// off, the ds6w facet is marked as not in synthesis.
		if (queryParam.getWithSynthesis()) {
			q.setParameter("facet.ds6w.max_per_level", ""+CVServletConfig.searchFacetMaxPerLevel());
		} else {
			q.setParameter("f.ds6w.in_synthesis", "false");
		}
		if(CVServletConfig.searchAutoWildcard()){
		    q.setParameter("dp", "starPH");
		}
		
		// The timeout sent is 1.5 times the configured value, truncated to an int. For example, 10
		// gives 15 and 3 gives (int)4.5 = 4. A zero or negative value sets no timeout.
		int timeout = CVServletConfig.searchTimeout();
        if(timeout>0){
            q.setParameter("timeout", String.valueOf((int)(timeout*1.5)));
        }		
		Log.logger.debug("[{}][{}][FEDSEARCH_QUERY] {}", cvServletParam.id, className, q.toString());
	}
	
	public SearchQuery getSearchQuery() {
		return q;
	}
	
	@Override
	public List<AttrName2CVName> getSelectAttr() {
		return selectAttr;
	}
	@Override
	public List<AttrName2CVName> getSelectSnippets() {
		return selectSnippets;
	}
	@Override
	public List<AttrName2CVName> getSelectSynthesis() {
		return selectSynthesis;
	}
	@Override 
	public List<AttrName2CVName> getSelectExcludeSynthesis(){
	    return selectExcludeSynthesis;
	}
	@Override
	public AttrName2CVName getOrderAttr(){
		return orderAttr;
	}
	
	@Override
	public String getLocale() {
		return queryParam.getLocale();
	}
	
	@Override
	public List<FileType> getSelectFile() {
		return selectFile;
	}
	
	/**
	 * Returns false when there is no specific parameter. Otherwise it returns the PLM query's
	 * retrieve flag.
	 */
	@Override
	public boolean getWithPLMParam(){
	    if(specificParameter != null){
	        return specificParameter.plmParamQuery.getRetrievePLMParam();
	    }
	    return false;
	}
	
	@Override
	public boolean withIcon() {
	    return with_icon;
	}
	
	@Override
	public boolean withSynthesis() {
	    return queryParam.getWithSynthesis();
	}
	
	@Override
	public boolean withSynthesisAttribute() {
        return queryParam.getWithSynthesisAttribute();
    }

	@Override
	public boolean withNLS(){
	    return queryParam.getWithNLS();
	}
	
	@Override
	public Map<String,String> getSelectUnit(){
		return queryParam.getSelectUnit();
	}
	/**
	 * A space option on the specific parameter overrides the configured FCS URL mode.
	 */
	@Override
	public Mode getFCSURLMode(){
	    if(specificParameter != null && specificParameter.hasSpaceOption()){
	        return specificParameter.spaceOptionParam.fcsRedirectURL();
	    }
	    return FCSURLConfig.searchFCSURLMode();
	}
}
