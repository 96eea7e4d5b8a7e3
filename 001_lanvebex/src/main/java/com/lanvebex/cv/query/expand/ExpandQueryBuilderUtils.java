/*
 * Builds the search query for an expand request by wrapping a base Node in successive filter
 * nodes, then filling a SearchQueryExt with select settings, options and the rendered statement.
 * The constructor derives Select and ExpandOption from the parameter object and then applies name
 * mapping to it. Subclasses supply the base node through buildExpandQueryNode, which may use the
 * static filter-chain helpers. buildExpandQuery puts SecuredGraph around that node and stores the
 * built text under "qt". removeCountQueryOption changes the shared option in place and returns the
 * same builder, so a caller can run the query a second time.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.cvsearchclient.SearchQueryExt;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.CutFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.FindInContext;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.FindPathFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.SecuredGraph;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.SequenceFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.SubpathFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.option.ExpandOption;
import com.lanvebex.cv.query.expand.cv_query_builder.option.Select;
import com.lanvebex.cv.query.expand.query_param.ExpandQueryParamInterfaceForBuilder;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.federated_search.NameMapping;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.Collection;
import java.util.Locale;

public abstract class ExpandQueryBuilderUtils<QueryParam extends ExpandQueryParamInterfaceForBuilder> extends BuildQuery implements ExpandQueryBuilderLight {

	protected static final String className = ExpandQueryBuilderUtils.class.getSimpleName();

	/**
	 * Each filter wraps the result of the previous step, so FindPathFilter ends up innermost and
	 * SubpathFilter outermost. Reordering these assignments changes how the final statement is
	 * nested.
	 */
	protected static Node buildExpandQuery(final ExpandQueryParam eqp, final Node node) {
		Node query = node;
		/* FindPath filter */
		query = new FindPathFilter(query, eqp.findPathFilterParam);

		/* Sequence filter */
		query = new SequenceFilter(query, eqp.sequenceFilterParam);

		/* FindInContext filter */
		query = new FindInContext(query, eqp.findContextParam);

		/* Cut filter on the path depth */
		query = new CutFilter(query, eqp.misc.cut_path_depth);

		/* Subpath filter relative to the root */
		query = new SubpathFilter(query, eqp.attrgraphParam.root_query, eqp.misc.cut_path_after_root_depth);

		return query;
	}

	/**
	 * A shorter chain than buildExpandQuery: only the sequence and subpath filters, in the same
	 * relative order, without the find-path, context or cut filters.
	 */
	protected static Node buildWrapQuery(final ExpandQueryParam eqp, final Node node) {
		Node query = node;

		/* Sequence filter */
		query = new SequenceFilter(query, eqp.sequenceFilterParam);

		/* Subpath filter relative to the root */
		query = new SubpathFilter(query, eqp.attrgraphParam.root_query, eqp.misc.cut_path_after_root_depth);

		return query;
	}

	protected final Select select;
	protected final ExpandOption option;
	private final AvailableQueryEnum expandService;
	protected final QueryParam eqp;

	/**
	 * Select and ExpandOption are built from eqp before the mapping call runs, so moving the
	 * mapping step could change what they are given.
	 */
	protected ExpandQueryBuilderUtils(final AvailableQueryEnum expandService, final QueryParam eqp) throws InvalidQueryParameterException {
		this.expandService = expandService;
		this.eqp = eqp;
		this.select = new Select(this.eqp.getSelect());
		this.option = new ExpandOption(this.eqp.getMisc());
		/* Apply the name mapping to the query parameters */
		this.eqp.mapping(new NameMapping.QueryMappingProcessor());
	}

	protected abstract Node buildExpandQueryNode(final CVServletParam params);

	/**
	 * build the expand query related to the parameters
	 */
	@Override
	public SearchQuery buildExpandQuery(final CVServletParam params, final Security security, final FileBackend sourceFile, final Collection<String> externalIds) {

		// SecuredGraph wraps the subclass node, which makes the security layer the outermost node
		// when the statement is built.
		final Node query = new SecuredGraph(buildExpandQueryNode(params));

		// The query name joins query type, username, label and label ID with underscores. For
		// example, type T, user u, label L and ID 3 give "T_u_L_3".
		final SearchQuery sq = new SearchQueryExt(eqp.getQueryType() + "_" + params.getUsername() + "_" + eqp.getLabel() + "_" + params.getLabelID(), params.getTypeQuery());

		// In max-count-path mode the source file is passed as null, so Select gets no file for
		// that query.
		select.saveQuery(sq, params, this.eqp.isMaxCountPath() ? null : sourceFile, externalIds, this.expandService);
		option.saveQuery(sq);

		/* build the full query statement */
		final StringBuilder builder = new StringBuilder(1024);
		// The 1024 capacity is only an initial size. The node tree writes its statement into the
		// builder using sq and security.
		query.build(builder, sq, security);
		sq.setParameter("qt", builder.toString());

		return sq;
	}

	/**
	 * remove the count option from the query.
	 */
	@Override
	public ExpandQueryBuilderLight removeCountQueryOption() {
		// Changes the option object this builder owns and returns this, so the Select that was
		// already built is reused when the query runs again.
		option.removeCountQueryOption(eqp.getMisc(), null);
		return this;
	}

	@Override
	public Select getSelect() {
		return select;
	}

	@Override
	public String getLabel() {
		return eqp.getLabel();
	}
	
	@Override
	public String getExpandService() {
		// Locale.ROOT keeps the upper-casing independent of the JVM's default locale.
		return expandService.toString().toUpperCase(Locale.ROOT);
	}

	@Override
	public int getOutputVersion() {
		return this.eqp.getMisc().getOutputVersion();
	}

	@Override
	public boolean isFCSUrlsWarningsEnabled() {
		return this.eqp.isFCSUrlsWarningsEnabled();
	}
}
