/*
 * Runs a multiexpand query. The JSON request is parsed by MultiExpandParser. Before the builder is
 * made, each plain expand path that carries a config_filter_id is resolved into its compiled
 * config filter through a local fetch_v2 query, and the result is written back onto that path's
 * parameters. The servlet parameter's query type is switched to fetch_v2 only for each lookup and
 * restored in a finally block, so it keeps its original type on both success and failure. A
 * separate check rejects volume filtering on expand3D paths unless the tenant enables volume
 * queries.
 */
package com.lanvebex.cv.query.expand.multiexpand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.ExpandQueryUtils;
import com.lanvebex.cv.query.expand.parsing.multiexpand.MultiExpandParser;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.cv.query.expand.query_param.multiexpand.MultiExpandQueryParam;
import com.lanvebex.cv.query.fetch.v2.FetchQuery;
import com.lanvebex.cv.query.fetch.v2.FetchQueryParamForNavigation;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;

public class MultiExpandQuery extends ExpandQueryUtils<MultiExpandQueryParam> {

	private final static Logger logger = Log.logger(MultiExpandQuery.class);

	public MultiExpandQuery() {
		super(AvailableQueryEnum.multiexpand);
	}

	@Override
	public MultiExpandQueryParam fromJSON(long expand_contract_version, JsonParser parser)
			throws JsonParsingException, ParsingException, InvalidQueryParameterException {
		// The contract version is ignored; every version goes through the same parser.
		return MultiExpandParser.parseMultiExpandJSONQuery(parser);
	}

	@Override
	protected MultiExpandQueryBuilder createExpandBuilder(CVServletParam param, MultiExpandQueryParam eqp)
			throws InvalidQueryParameterException {
		// If any link of this chain is null, no lookup runs and eqp goes to the builder unchanged.
		if (eqp != null && eqp.node != null && eqp.node.expandParam != null) {
			// Only the plain expand paths are resolved here; expand3D and wrap paths are not
			// looked up.
			for (ExpandQueryParam expandQPP : eqp.node.expandParam) {
				if (expandQPP != null && expandQPP.attrgraphParam != null && expandQPP.attrgraphParam.config_filter_id != null) {
					// The fetch asks for the single id, without NLS, and selects only the
					// compiled-filter attribute.
					FetchQueryParamForNavigation fetchParam = new FetchQueryParamForNavigation();
					fetchParam.setResourceID(new HashSet<String>(Arrays.asList(new String[] { expandQPP.attrgraphParam.config_filter_id })));
					fetchParam.setWithNLS(false);
					fetchParam.setLabel(label_for_fetching);
					fetchParam.setSelectPredicate(Arrays.asList(new String[] { filter_compiled_form }));
					fetchParam.setSelectUnit(new HashMap<>());
					// The type is saved so that the finally block can put it back after the fetch
					// has run under fetch_v2.
					AvailableQueryEnum stored = param.getTypeQuery();
					try {
						param.setTypeQuery(AvailableQueryEnum.fetch_v2);
						JSONAnswer answer = new FetchQuery().runLocal(param, fetchParam);
						// Exactly one object must match the id; for example, zero or two matches
						// fail with "nb corresponding objects :0" or ":2".
						if (answer.results.size() != 1) {
							throw new InvalidQueryParameterException("Unable to get config_filter from config_filter_id, nb corresponding objects :" + answer.results.size());
						}
						String config = null;
						for (JSONHit hit : answer.results) {
							for (JSONHit.HitAttribute ha : hit.attributes) {
								// Only a single-valued attribute is accepted; if the attribute
								// appeared more than once, the last match would win.
								if (filter_compiled_form.equals(ha.name) && ha.value.size() == 1) {
									logger.debug(
											"config filter for " + expandQPP.attrgraphParam.config_filter_id + " is " + ha.value);
									config = ha.value.get(0);
								}
							}
						}
						// A null value here means that the attribute was absent or had more than
						// one value.
						if (config == null) {
							throw new InvalidQueryParameterException("Unable to get config_filter from config_filter_id missing value for "
									+ filter_compiled_form);
						}

						expandQPP.setConfigFilter(config);
					} catch (Exception e) {
						throw new InvalidQueryParameterException("Unable to get config_filter from config_filter_id " + e);
					} finally {
						param.setTypeQuery(stored);
					}
				}
			}
		}
		return new MultiExpandQueryBuilder(eqp);
	}
	
	  @Override
			protected boolean checkQueryIsEnabledForCurrentTenantAndWriteErrorMessageIfNot(CVServletParam param,
					MultiExpandQueryParam eqp) {
						boolean emptyVolume = true;
						// Starts true and turns false as soon as one expand3D path has a recursive
						// volume filter; with no expand3D paths it stays true.
						for (Expand3DQueryParam exq : eqp.node.expand3DParam) {
							emptyVolume = emptyVolume && !exq.volumeFilterParam.getVolumeFilter().hasFilterRec();
						}
				    // The query is allowed when no volume filter is used or when the tenant has
				    // volume queries enabled.
				    return (emptyVolume || param.isVolumeQueryEnabled());
			    }


	/**
	 * This is both the attribute selected by the fetch and the name matched in its hits.
	 */
	private static final String filter_compiled_form = "filter_compiled_form";
	private static final String label_for_fetching = "FetchConfigFilterFromId";

}
