/*
 * Handles the federated search request type. It parses a request, from a JSON body or from HTTP
 * parameters, into a FederatedSearchQueryParam. It then gives the base handler what it assembles:
 * a FederatedSearchQueryBuilder with source-specific settings, a file backend, a
 * FederatedSearchProcessor for the hits and the security options. The SpecificSourceParameter
 * created during JSON parsing is the state carried from parsing into the builder.
 */
package com.lanvebex.cv.query.search.federated;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.config.FCSURLConfig;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.search.SearchProcessor;
import com.lanvebex.cv.query.search.SearchQueryBuilder;
import com.lanvebex.cv.query.search.SearchQueryHandler;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.SpecificSourceParameter;
import com.lanvebex.cv.query.utils.SortQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamInterface;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamParser;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.util.Map;

public class FederatedSearchQuery
		extends SearchQueryHandler<SearchQueryParamInterface, FederatedSearchQueryParam> {
	public FederatedSearchQuery() {
		super(AvailableQueryEnum.federatedsearch);
	}

	@Override
	public FederatedSearchQueryParam fromJSON(long requestId, JsonParser parser) throws JsonParsingException,
			ParsingException, IOException, InvalidQueryException, InvalidQueryParameterException {
		FederatedSearchQueryParam res = new FederatedSearchQueryParam();
		// NLS use comes from servlet configuration rather than the request, and both entry points
		// set it before parsing.
		res.setWithNLS(CVServletConfig.searchWithNLS());
		// Created before parsing because its parser is passed to parseJSON to read the
		// source-specific part of the body.
		res.specificSourceParameter = new SpecificSourceParameter(queryType);
		try {
			return SearchQueryParamParser.parseJSON(parser, res, null,
					res.specificSourceParameter.parser);
		} finally {
			// Runs in finally, so the specific parameters are checked with the request id even
			// when parsing throws; an exception thrown by check replaces any parsing exception.
			res.specificSourceParameter.check(requestId);
		}
	}

	@Override
	public final FederatedSearchQueryParam fromParameters(long requestId, Map<String, String[]> httpRequestParam)
			throws InvalidQueryException, ParsingException {
		FederatedSearchQueryParam param = new FederatedSearchQueryParam();
		param.setWithNLS(CVServletConfig.searchWithNLS());
		// No SpecificSourceParameter is created on this path, so that field stays null for
		// parameters built from HTTP request parameters.
		return SearchQueryParamParser.parseParameters(param, httpRequestParam);
	}

	@Override
	protected SearchQueryBuilder createSearchQueryBuilder(CVServletParam cvParam, SearchQueryParamInterface queryParam) {
		SpecificSourceParameter specificSourceParameter;

		// Parameters from the JSON path bring the settings parsed from the body; any other
		// SearchQueryParamInterface implementation gets default settings for this query type.
		if (queryParam instanceof FederatedSearchQueryParam) {
			specificSourceParameter = ((FederatedSearchQueryParam) queryParam).specificSourceParameter;
		} else {// FROM DIRECT CALL, initialized with default parameter
			specificSourceParameter = new SpecificSourceParameter(this.queryType);
		}

		// Only a true flag is copied, so a request without non-searchable search never clears a
		// value already set in the space options.
		if (queryParam.getWithNonSearchableSearch()) {
			specificSourceParameter.spaceOptionParam.setWithNonSearchableSearch(queryParam.getWithNonSearchableSearch());
		}

		SortQuery query = SortQuery.build(cvParam, queryParam);
		return new FederatedSearchQueryBuilder(queryParam, specificSourceParameter, query);
	}

	@Override
	protected FileBackend createFileBackend(CVServletParam cvParam, SearchQueryBuilder queryBuilder) {
		// Both the DOS bucket and the FCS URL mode come from the builder, which returns null for
		// each when no space options were given.
		return cvParam.newFileBackend(queryBuilder.getDOSBucket(),
				FCSURLConfig.searchFCSURLMode(queryBuilder.getFCSURLMode()));
	}

	@Override
	protected SearchProcessor createSearchProcessor(CVServletParam cvParam, SearchQueryBuilder queryBuilder,
			FileBackend fileBackend) {
		return new FederatedSearchProcessor(cvParam, queryBuilder, fileBackend);
	}

	@Override
	protected Security createSecurity(CVServletParam cvParam, SecurityProcessor securityProcessor) {
		// When servlet configuration enables relationship search,
		// POSTPROCESS_BO_REL_SIMULTANEOUSLY is added; both branches ignore the local filter and
		// preserve ranking.
		return CVServletConfig.searchWithRelationship()
				? cvParam.newSecurity(securityProcessor, Security.SecurityOptionEnum.IGNORE_LOCAL_FILTER,
						Security.SecurityOptionEnum.PRESERVE_RANKING,
						Security.SecurityOptionEnum.POSTPROCESS_BO_REL_SIMULTANEOUSLY)
				: cvParam.newSecurity(securityProcessor, Security.SecurityOptionEnum.IGNORE_LOCAL_FILTER,
						Security.SecurityOptionEnum.PRESERVE_RANKING);
	}

}
