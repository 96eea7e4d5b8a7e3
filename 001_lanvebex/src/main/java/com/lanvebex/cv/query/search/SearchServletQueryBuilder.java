/*
 * Turns the servlet request parameters into a search API SearchQuery. The constructor offers every
 * parameter to each query part and option, reads the tenant, validates with check and then builds.
 * buildMetaQuery fills the selected-name lists, and buildSearchQuery composes the qt expression
 * plus the paging, refine and sort parameters. Everything is fixed at construction, and the
 * getters pass the results on to the processors.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.NameMapping;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.cv.security.IndexedSecurity;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SearchServletQueryBuilder extends QueryBuilderUtils {

	protected static Logger logger = Logger.getLogger(SearchServletQueryBuilder.class);

	private SingleQuery       query;
	private Option   select_attr;
	private Option   select_ds6w;
	private Option   nresults;
	private Option   start;
	private RefineQuery       refine;
	private SortQuery         sort;
	private Option locale;

	private List<NameMapping.EnoviaCVName> selectAttr;
	private List<NameMapping.EnoviaCVName> selectDs6w;
	private String tenant;

	private IndexedSecurity security;

	private SearchQuery        q;
	private NameMapping        nameMapping;
	private NameMapping.QueryMappingProcessor queryMappingProcessor;
	private final CVServletParam cvServletParam;

	/**
	 * Runs before build, so bad input stops construction with InvalidQueryParameterException.
	 * nresults must parse as an int in 1..1000, with 20 as the default.
	 */
	private void check() throws InvalidQueryParameterException {

		query.check();
		sort.check();

		// Any parse error is reported as an nresults failure.
		try { Integer.parseInt(nresults.getOption()); }
		catch (Exception e)
		{ throw new InvalidQueryParameterException("Parsing query failed: nresults"); }

		int nresultsInt = Integer.parseInt(nresults.getOption());
		if (nresultsInt<=0||nresultsInt>1000)
			throw new InvalidQueryParameterException("Parsing query failed: nresults must be comprised between 1 and 1000");
	}

	/**
	 * With indexed security, asks for the needSecu value on each hit. NameMapping parses each
	 * select list into CV/Enovia name pairs, which the processors read later through getSelectAttr
	 * and getSelectDs6w.
	 */
	private void buildMetaQuery() {

		if (security.useIndexedSecurity()) {
			q.addParameter("hit_meta.needSecu.expr", "@needSecu");
		}

		selectAttr  = new ArrayList<NameMapping.EnoviaCVName>();
		nameMapping.mapping(select_attr.getOption(), nameMapping.new SelectMappingProcessor(selectAttr));
		logger.debug("["+cvServletParam.id+"][SELECT_ATTR] "+selectAttr.toString());

		selectDs6w  = new ArrayList<NameMapping.EnoviaCVName>();
		nameMapping.mapping(select_ds6w.getOption(), nameMapping.new SelectMappingProcessor(selectDs6w));
		logger.debug("["+cvServletParam.id+"][SELECT_DS6W] "+selectDs6w.toString());
	}

	/**
	 * qt ANDs the named subqueries for the tenant, the user query, refine and business-object-only
	 * filtering. With indexed security it becomes an OR of two branches: hits with needSecu=0 are
	 * matched with the yes query, and hits with needSecu=1 with the yes-maybe query.
	 */
	private void buildSearchQuery() throws InvalidQueryParameterException {

		String qt;
		String qt_refine =  "#query(ds6w_refine)";
		String qt_boOnly =  "#query(boOnly_query)";
		String qt_tenant =  "#query(tenant_query)";
		String qt_ellql = "#query(search_query)";

		if (security.useIndexedSecurity()) {

			qt = "#or{needSecu.policy=MIN}(#and{needSecu=0}("+qt_tenant+" "+qt_ellql+" "+qt_refine+" "+qt_boOnly+" "+security.getYesQuery()+") #and{needSecu=1}("+qt_tenant+" "+qt_ellql+" "+qt_refine+" "+qt_boOnly+" "+security.getYesMaybeQuery()+"))";

			security.setSecurity(q);

		} else 	qt = "#and("+qt_ellql+" "+qt_tenant+" "+qt_refine+" "+qt_boOnly+")";


		q.setParameter("qt", qt);
		// q.tenant_query and q.boOnly_query give the text for the tenant_query and boOnly_query
		// names used in qt.
		q.setParameter("q.tenant_query",  "tenant:"+tenant);
		q.setParameter("q.boOnly_query",  "mxobjecttype:BUSINESSOBJECT");


		query.saveQuery(q, nameMapping, queryMappingProcessor);

		// The nresults option goes in hf and start in b.
		q.setParameter("hf", nresults.getOption());
		q.setParameter("b", start.getOption());

		refine.check();
		refine.saveQuery(q);

		// Streaming is turned off only when a sort is given.
		if (!sort.isNull()) {
			sort.saveQuery(q, nameMapping, queryMappingProcessor);
			q.setParameter("streaming", "false");
		}
		else {
			q.setParameter("streaming", "true");
		}

		q.setParameter("use_logic_facets", "yes");
		q.setParameter("of", "flea");

		logger.debug("["+cvServletParam.id+"][QUERY] "+q.toString());
	}

	/**
	 * Each call starts a fresh SearchQuery, then adds meta parameters before search parameters.
	 */
	private void build() throws InvalidQueryParameterException {
		q= new SearchQuery("SearchQueryELLQLServlet");
		buildMetaQuery();
		buildSearchQuery();
	}

	/**
	 * Each part receives every parameter name with its values, copied into a new list per entry.
	 */
	public SearchServletQueryBuilder(final CVServletParam cvServletParam) throws CVServletException {

		this.cvServletParam = cvServletParam;
		this.security       = new IndexedSecurity(this.cvServletParam);
		this.nameMapping    = new NameMapping();
		queryMappingProcessor     = nameMapping.new QueryMappingProcessor();

		query         = new SingleQuery("search_query");
		select_attr   = new Option("select_attr");
		select_ds6w   = new Option("select_ds6w");
		nresults      = new Option("nresults", "20");
		start         = new Option("start", "0");
		refine        = new RefineQuery();
		sort          = new SortQuery(this.cvServletParam.getM1Context());
		locale        = new Option("locale");

		for (Map.Entry<String, String[]> entry : this.cvServletParam.params.entrySet()) {
			String name = entry.getKey();
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(entry.getValue()));
			query.setQuery(name, list);
			select_attr.setOption(name, list);
			select_ds6w.setOption(name, list);
			nresults.setOption(name, list);
			start.setOption(name, list);
			sort.setQuery(name, list);
			refine.setQuery(name, list);
			locale.setOption(name, list);
		}

		// The tenant must be set before build, which puts it into q.tenant_query.
		tenant = setTenant(this.cvServletParam.getM1Context());
		check();
		build();
	}

	public SearchQuery getSearchQuery() {
		return q;
	}

	public List<NameMapping.EnoviaCVName> getSelectAttr() {
		return selectAttr;
	}

	public List<NameMapping.EnoviaCVName> getSelectDs6w() {
		return selectDs6w;
	}

	public String getOrderField() {
		return sort.getField();
	}

	/**
	 * Raw locale option; FederatedSearchProcessor turns it into a Locale, or null when it is
	 * absent.
	 */
	public String getLocale() {
		return locale.getOption();
	}
}
