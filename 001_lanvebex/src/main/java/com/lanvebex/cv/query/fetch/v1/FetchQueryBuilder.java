/*
 * Turns one parsed fetch into a search engine query. Tenant, indexed security and name mapping are
 * set once in the constructor and reused. setFetchQuery replaces the fetch and the SearchQuery,
 * validates and maps the fetch, then build adds the hit metas and the query text. That text holds
 * the security wrapping, the tenant filter and the root query. Getters reflect the last fetch set.
 */
package com.lanvebex.cv.query.fetch.v1;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.security.IndexedSecurity;
import com.lanvebex.cv.security.IndexedSecurityEnum;
import com.lanvebex.federated_search.NameMapping;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FetchQueryBuilder {

	protected static final Logger logger = LoggerFactory.getLogger(FetchQueryBuilder.class);
	protected final CVServletParam cvServletParam;
	// link the query to process to the builder
	FetchQueryParam.Simple simple;
	// store some usefull data
	private final String tenant;
	private final IndexedSecurity is;
	protected final NameMapping.QueryMappingProcessor qmp;
	// build query
	private static final String QUERY_STR = "#query(query) #query(tenant_query)";
	protected SearchQuery sq;

	public FetchQueryBuilder(final CVServletParam cvServletParam) {
		this.cvServletParam = cvServletParam;

		is = new IndexedSecurity(this.cvServletParam, false);
		tenant = this.cvServletParam.getTenant();
		qmp = new NameMapping.QueryMappingProcessor();
	}

	public void setFetchQuery(final FetchQueryParam.Simple fetch) throws InvalidQueryParameterException {
		simple = fetch;

		// A new SearchQuery per fetch keeps parameters from a previous fetch out; its name joins
		// the request id and the fetch label.
		sq = new SearchQuery("FetchQuery_" + cvServletParam.id + "_" + simple.getLabel());

		simple.check();

		// mapping
		if (simple.query != null && !simple.query.isNull()) {
			simple.query.mapping(qmp);
		}

		build();
	}

	public SearchQuery getSearchQuery() {
		return sq;
	}

	/**
	 * Reads the current fetch, so calling it before setFetchQuery throws a NullPointerException.
	 */
	public List<FetchQueryParam.Simple.SelectAttr> getSelect() {
		return simple.select;
	}

	public String getLabel() {
		return simple.getLabel();
	}

	public boolean isBo() {
		return simple.isBo();
	}

	// *****************************
	// Build query
	// *****************************

	private void buildMetaQuery() {
		// For two selected attributes with engine names a and b this gives
		// mxobjecttype,physicalid,a,b. The trailing comma is cut, so an empty select gives
		// mxobjecttype,physicalid.
		final StringBuilder sb = new StringBuilder(512);
		sb.append("mxobjecttype");
		sb.append(',');
		sb.append("physicalid");
		sb.append(',');
		for (final FetchQueryParam.Simple.SelectAttr st : simple.select) {
			sb.append(st.getCVName());
			sb.append(',');
		}
		sb.setLength(sb.length() - 1);
		sq.setParameter("use_logic_hit_metas", sb.toString());
	}

	// root query
	protected void buildRootQuery() {
		// A query given with the fetch is kept; only when there is none is one built from the
		// physical ids.
		if (simple.query != null) {
			// query already setup

		} else {// ... from phyID list
			final StringBuilder sb = new StringBuilder(128);
			// For ids A1 and B"2 this gives #uid(mxphid, "A1" "B\"2").
			sb.append("#uid(mxphid,");
			for (final String pId : simple.phyID) {
				sb.append(' ');
				appendQuoted(sb, pId);
			}
			sb.append(')');
			simple.query = new QueryBuilderUtils.SingleQuery("query", QueryType.ELLQL, sb.toString());
		}
	} // end buildRootQuery

	/**
	 * Escaping quotes and backslashes stops an id from ending the quoted string early.
	 */
	private static void appendQuoted(final StringBuilder sb, final String value) {
		sb.append('"');
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		sb.append('"');
	}

	// fetch Query
	protected void buildFetchQuery() {
		assert simple != null && simple.query != null;
		// select with PPE no/maybe/YES/MAYBEYES
		String selectQuery = "";
		// The first mode joins under #or the needSecu=0 branch wrapped by buildNoPostProcessQuery
		// and the needSecu=1 branch wrapped by buildWithPostProcessQuery. The second mode wraps
		// the whole query with buildWithPostProcessQuery. The third mode keeps only the needSecu=0
		// branch.
		if (is.useIndexedSecurity()) {
			if (IndexedSecurityEnum.POSTPROCESS_MAYBENO_MAYBEYES.equals(is.getIndexedSecurityEnum())) {
				selectQuery = "#or{needSecu.policy=MIN}(" + is.buildNoPostProcessQuery("#and{needSecu=0}(" + QUERY_STR + ')') + is.buildWithPostProcessQuery("#and{needSecu=1}(" + QUERY_STR + ')') + ')';
			} else if (IndexedSecurityEnum.POSTPROCESS_MAYBENO_YES_MAYBEYES.equals(is.getIndexedSecurityEnum())) {
				selectQuery = is.buildWithPostProcessQuery("#and(" + QUERY_STR + ')');
			} else if (IndexedSecurityEnum.DONT_POSTPROCESS_MAYBE.equals(is.getIndexedSecurityEnum())) {
				selectQuery = is.buildNoPostProcessQuery("#and{needSecu=0}(" + QUERY_STR + ')');
			}
			is.setSecurity(sq);
		}
		// With indexed security off, or any other mode, selectQuery is still empty, so the plain
		// #and of both sub-queries is used.
		if (selectQuery == null || selectQuery.isEmpty()) {
			selectQuery = "#and(" + QUERY_STR + ')';
		}
		sq.setParameter("qt", selectQuery);

		// tenant
		sq.setParameter("q.tenant_query", "tenant:" + tenant);

		// This must run before saveQuery, so a fetch given only phyIDs has a query to save.
		buildRootQuery();
		simple.query.saveQuery(sq);

		// no logic facets
		sq.setParameter("use_logic_facets", "no");
		sq.setParameter("streaming", "true");

		// FLEA Format
		sq.setParameter("of", "flea");
		sq.setParameter("hf", "-1");

		logger.debug("[" + cvServletParam.id + "][FETCH_QUERY]" + sq.toString());
	}

	protected void build() {
		buildMetaQuery();
		buildFetchQuery();
	} // end build

	@Override
	public String toString() {
		return sq.toString();
	}

}
