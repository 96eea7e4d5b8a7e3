/*
 * Turns the servlet request parameters into the expand SearchQuery. The constructor offers every
 * request parameter to each Option and Query holder, reads the tenant, and then runs three checks.
 * It then builds the select list and a nested qt expression. In that expression attrgraph is
 * innermost, wrapped in turn by the find path, type and attribute filters, with securedgraph
 * outermost; each wrapper also stores its own sub-queries as parameters on the same SearchQuery.
 * The checks must run before build, because they set the two flags that build reads.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.NameMapping;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.cv.security.IndexedSecurity;
import com.lanvebex.misc.CloudViewName;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

class ExpandServletQueryBuilder extends QueryBuilderUtils {
	protected static Logger logger = org.apache.log4j.Logger.getLogger(ExpandServletQueryBuilder.class);
	
	/** ServletParam reference */
	private final CVServletParam cvServletParam;
	
	/** configuration filter | Option */
	private Option config_filter = new Option("config_filter", "\"\"");
	/** expand nb level | Option */
	private Option expand_iter = new Option("expand_iter", "-1");
	
	/** root nodes Query */
	private SingleQuery root_query = new SingleQuery("root_query");
	/** iterative filter | Query */
	private SingleQuery iterative_filter_query = new SingleQuery("iterative_filter_query", "eq.iterative_filter_query", "#true");
	/** overloaded minors | Query */
	private SingleQuery overloaded_minors_query = new SingleQuery("overloaded_minors_query", "eq.overloaded_minors_query", "#false");
	/** all references from overloaded majors | Query */
	private SingleQuery allrefs_from_overloaded_majors_query = new SingleQuery("allrefs_from_overloaded_majors_query", "eq.allrefs_from_overloaded_majors_query", "#false");
	
	/** find path filter | Option */
	private Option find_option = new Option("find_option");
	/** find path filter | Query */
	private MultipleQuery find_path_query = new MultipleQuery("find_path_query");
	/** findPathFilter is empty */
	private boolean findPathFilter_isNone = true;
	
	/** type_filter query | Query */
	private SingleQuery type_filter_query = new SingleQuery("type_filter_query");
	
	/** expand depth | Option */
	private Option expand_depth = new Option("expand_depth");
	
	/** attribute filter | Option */
	private Option attrfilter_option = new Option("attrfilter_option");
	/** types for attributes_filter | Query */
	private MultipleQuery attrfilter_types_query = new MultipleQuery("attrfilter_types_query");
	/** query for attributes_filter | Query */
	private MultipleQuery attrfilter_filter_query = new MultipleQuery("attrfilter_filter_query");
	/** checking for attribute filter query */
	private boolean attributeFilter_isSet;
	
	/** select to be mapped */
	private Option select_attr = new Option("select_attr", "${mxphid}${cestamp}${type}");
	/** with meta data */
	private List<NameMapping.EnoviaCVName> select;
	
	/**
	 * Appended to the three fixed sub-queries in attrgraph, so it must be set before build.
	 */
	private String tenant;
	
	private IndexedSecurity security;
	private NameMapping nameMapping;
	private NameMapping.QueryMappingProcessor queryMappingProcessor;
	private NameMapping.TypeMappingProcessor typeMappingProcessor;
	private NameMapping.MultipleQueryMappingProcessor multipleMappingProcessor;
	
	private SearchQuery searchQuery;
	
	private void checkAttrgraphField() throws InvalidQueryParameterException {
		// root_query is required
		if (root_query.isNull()) {
			logger.debug("Parsing query failed: root_query");
			throw new InvalidQueryParameterException("Parsing query failed: root_query");
		}
	}
	
	/**
	 * For example, find_option given with no find_path_query sets the flag to true and throws;
	 * find_path_query given without find_option is accepted.
	 */
	private void checkFindPathFilterField() throws InvalidQueryParameterException {
		findPathFilter_isNone = (find_path_query.size() == 0);
		// find_option is not allowed without find_path_query
		if (findPathFilter_isNone && !find_option.isNull()) {
			logger.debug("Parsing query failed: find_option");
			throw new InvalidQueryParameterException("Parsing query failed: find_option");
		}
	}
	
	/**
	 * The attribute filter needs all three parts or none. If option and filter queries are given
	 * without types, both flags are false and the call throws. A mismatch in sizes, such as two
	 * filters against one type, throws in the last check, because attributeFilter loops over the
	 * filter count and refers to a types query by the same index.
	 */
	private void checkAttributeFilterField() throws InvalidQueryParameterException {
		attributeFilter_isSet = !attrfilter_option.isNull()
				&& attrfilter_filter_query.size()!=0
				&& attrfilter_types_query.size()!=0;
		
		final boolean attributeFilter_isNone = attrfilter_option.isNull()
				&& attrfilter_filter_query.size()==0
				&& attrfilter_types_query.size()==0;
		
		// either all or none
		if (!attributeFilter_isNone && !attributeFilter_isSet) {
			logger.debug("Parsing query failed: attrfilter_types");
			throw new InvalidQueryParameterException("Parsing query failed: attrfilter_types");
		}
		// depths is not allowed without attribute filtering
		if (attributeFilter_isNone && !expand_depth.isNull()) {
			logger.debug("Parsing query failed: expand_depth is set but there is no attribute filter query. Please use expand_iter instead.");
			throw new InvalidQueryParameterException("Parsing query failed: expand_depth is set but there is no attribute filter query. Please use expand_iter instead.");
		}
		// multiple queries must have same size
		if (attributeFilter_isSet && attrfilter_filter_query.size()!=attrfilter_types_query.size()) {
			logger.debug("Parsing query failed: number of attrfilter_filter_query and attrfilter_types_query does not match");
			throw new InvalidQueryParameterException("Parsing query failed: number of attrfilter_filter_query and attrfilter_types_query does not match");
		}
	}
	
	/**
	 * Builds the innermost #attrgraph call from fixed field names, the two option values and seven
	 * #query references. Three of the referenced queries are written here with a q. prefix and
	 * scoped to the tenant; the other four come from the holders' saveQuery calls.
	 */
	private String attrgraph(final SearchQuery sq) {
		final StringBuilder sb = new StringBuilder();
		sb.append("#attrgraph(")
		.append("graph").append(',')
		.append("cfgdicoid").append(',')
		.append(CloudViewName.EFFECTIVITY).append(',')
		.append("sxiclass_rules").append(',')
		.append("sxiclass_staticmapping").append(',')
		.append("sxiclass_majorid").append(',')
		.append("sxiclass_minororder").append(',')
		.append(CloudViewName.ISAGGREGATED).append(',')
		.append(config_filter.getOption()).append(',')
		.append(expand_iter.getOption()).append(',')
		.append("#query(root_query) ")
		.append("#query(instance_query) ")
		.append("#query(reference_representation_query) ")
		.append("#query(config_dico_query) ")
		.append("#query(iterative_filter_query) ")
		.append("#query(overloaded_minors_query) ")
		.append("#query(allrefs_from_overloaded_majors_query))");
		
		// The three queries differ only in typecode: 2 for instances, 0 or 1 for references and
		// representations, and 3 for the config dictionary.
		sq.setParameter("q.instance_query", "typecode:2 AND tenant:" + this.tenant);
		sq.setParameter("q.reference_representation_query", "(typecode:0 OR typecode:1) AND tenant:" + this.tenant);
		sq.setParameter("q.config_dico_query", "typecode:3 AND tenant:" + this.tenant);
		
		root_query.saveQuery(sq, nameMapping, multipleMappingProcessor);
		iterative_filter_query.saveQuery(sq, nameMapping, multipleMappingProcessor);
		overloaded_minors_query.saveQuery(sq, nameMapping, multipleMappingProcessor);
		allrefs_from_overloaded_majors_query.saveQuery(sq, nameMapping, multipleMappingProcessor);
		
		return sb.toString();
	}
	
	/**
	 * Returns fieldName unchanged when there is no find path query. With two queries, no option
	 * and field F, the result is #find_path_filter(sxiclass_majorid,F,#query(find_path_query0)
	 * #query(find_path_query1) ), where the index in each query name follows the loop.
	 */
	private String findPathFilter(
			final SearchQuery sq,
			final String fieldName) {
		final String result;
		if (!findPathFilter_isNone) {
			final StringBuilder sb = new StringBuilder(1024);
			// When an option is given, it goes in braces between the function name and the opening
			// parenthesis.
			if (!find_option.isNull()) {
				sb.append("#find_path_filter{")
				.append(find_option.getOption()).append('}')
				.append('(')
				.append("sxiclass_majorid").append(',')
				.append(fieldName).append(',');
			} else {
				sb.append("#find_path_filter(sxiclass_majorid," + fieldName + ',');
			}
			for (int i = 0; i<find_path_query.size(); ++i) {
				sb.append("#query(find_path_query" + i + ") ");
			}
			sb.append(')');
			find_path_query.saveQuery(sq, nameMapping, multipleMappingProcessor);
			result = sb.toString();
		} else {
			result = fieldName;
		}
		return result;
	}
	
	private String typeFilter(
			final SearchQuery sq,
			final String fieldName) {
		final String result;
		// Wraps fieldName only when a type filter query was supplied, and saves that query
		// alongside it.
		if (!type_filter_query.isNull()) {
			result = "#type_filter(#query(type_filter_query)," + fieldName + ')';
			type_filter_query.saveQuery(sq, nameMapping, multipleMappingProcessor);
		} else {
			result = fieldName;
		}
		return result;
	}
	
	/**
	 * With one pair, option O and field F, the result is
	 * #attribute_filter{O}(#query(attrfilter_types_query0),#query(attrfilter_filter_query0),F).
	 * The field comes last, after all the type and filter pairs.
	 */
	private String attributeFilter(
			final SearchQuery sq,
			final String fieldName) {
		final String result;
		if (attributeFilter_isSet) {
			final StringBuilder sb = new StringBuilder(1024);
			sb.append("#attribute_filter{" + attrfilter_option.getOption() + "}(");
			// The loop uses the filter count for both names, which relies on the equal-size check
			// in checkAttributeFilterField.
			for (int i = 0; i<attrfilter_filter_query.size(); ++i)
				sb.append("#query(attrfilter_types_query" + i
						+ "),#query(attrfilter_filter_query" + i + "),");
			
			sb.append(fieldName);
			sb.append(')');
			attrfilter_types_query.saveQuery(sq, nameMapping, multipleMappingProcessor);
			attrfilter_filter_query.saveQuery(sq, nameMapping, multipleMappingProcessor);
			
			// expand_depth can be set only when an attribute filter is present, so cut_path never
			// wraps a bare field.
			if (!expand_depth.isNull()) {
				result = "#cut_path(" + sb.toString() + ',' + expand_depth.getOption() + ')';
			} else {
				result = sb.toString();
			}
		} else {
			result = fieldName;
		}
		return result;
	}
	
	private String securedgraph(
			final SearchQuery sq,
			final String fieldName) {
		// The securedgraph wrapper and the two security queries are always added to the
		// expression; the security parameters are stored on the SearchQuery only when indexed
		// security is in use.
		final String result = "#securedgraph(" +
				fieldName + ' ' +
				security.getYesMaybeQuery() + ' ' +
				security.getYesQuery() + ')';
		if (security.useIndexedSecurity()) {
			security.setSecurity(sq);
		}
		return result;
	}
	
	private void buildMetaQuery() {
		// A fresh list is created on each call; the SelectMappingProcessor fills it while
		// select_attr is being mapped.
		select = new ArrayList<NameMapping.EnoviaCVName>();
		nameMapping.mapping(select_attr.getOption(), nameMapping.new SelectMappingProcessor(select));
	}
	
	private void buildExpandQuery() {
		// Calls run inside out, so attrgraph writes its parameters first and securedgraph wraps
		// everything else. Changing the nesting changes which filter applies to which result.
		String qt = securedgraph(searchQuery, attributeFilter(searchQuery, typeFilter(searchQuery, findPathFilter(searchQuery, attrgraph(searchQuery)))));
		searchQuery.setParameter("qt", qt);
		searchQuery.setParameter("use_logic_facets", "no");
		searchQuery.setParameter("expand", "true");
		searchQuery.setParameter("streaming", "true");
		// The flea output format matches the FleaExpandAnswerParser that reads the stream in
		// ELLQLExpandQuery.
		searchQuery.setParameter("of", "flea");
		searchQuery.setParameter("hf", "-1");
		logger.debug("[" + cvServletParam.id + "][EXPAND_QUERY]" + qt);
		logger.debug("[" + cvServletParam.id + "][EXPAND_SEARCH_QUERY]" + searchQuery.toString());
	}
	
	private void build() {
		// A new SearchQuery is created here, so each builder holds exactly one query for one
		// request.
		searchQuery = new SearchQuery("ExpandQueryELLQLServlet");
		buildMetaQuery();
		buildExpandQuery();
	}
	
	
	/** Constructor */
	public ExpandServletQueryBuilder(final CVServletParam _cvServletParam) throws CVServletException {
		this.cvServletParam = _cvServletParam;
		
		// Indexed Security
		security = new IndexedSecurity(cvServletParam);
		
		//used for mapping
		nameMapping = new NameMapping();
		queryMappingProcessor = nameMapping.new QueryMappingProcessor();
		typeMappingProcessor = nameMapping.new TypeMappingProcessor();
		multipleMappingProcessor = nameMapping.new MultipleQueryMappingProcessor();
		multipleMappingProcessor.addQueryMappingProcessor(queryMappingProcessor);
		multipleMappingProcessor.addQueryMappingProcessor(typeMappingProcessor);
		
		// Each holder is offered every parameter key. For each key the array is copied once into a
		// mutable list, and that same list is passed to every holder.
		for (final Map.Entry e : cvServletParam.params.entrySet()) {
			final String key = (String) e.getKey();
			final ArrayList values = new ArrayList<>(Arrays.asList((Object[]) e.getValue()));
			
			config_filter.setOption(key, values);
			expand_iter.setOption(key, values);
			
			root_query.setQuery(key, values);
			iterative_filter_query.setQuery(key, values);
			overloaded_minors_query.setQuery(key, values);
			allrefs_from_overloaded_majors_query.setQuery(key, values);
			
			find_option.setOption(key, values);
			find_path_query.setQuery(key, values);
			
			type_filter_query.setQuery(key, values);
			
			expand_depth.setOption(key, values);
			
			attrfilter_option.setOption(key, values);
			attrfilter_types_query.setQuery(key, values);
			attrfilter_filter_query.setQuery(key, values);
			
			select_attr.setOption(key, values);
		}
		// The tenant is read before build because attrgraph concatenates it into its fixed
		// queries.
		tenant = setTenant(cvServletParam.getM1Context());
		
		//Required - check for mandatory field
		this.checkAttrgraphField();
		
		//Optional but check compatibility and size
		this.checkFindPathFilterField();
		this.checkAttributeFilterField();
		
		//BUILD!
		build();
	}
	
	/**
	 * Built in the constructor, so the returned query is complete whenever construction succeeded.
	 */
	public SearchQuery getSearchQuery() {
		return searchQuery;
	}
	
	public List<NameMapping.EnoviaCVName> getSelect() {
		return select;
	}
	
}
