package com.lanvebex.federated_search.search_utils.query;

/**
 * A suggest-results request: a search whose results are grouped by its first order field, one of
 * the groupable predicates (ds6w:created, ds6w:modified, ds6w:label, ds6w:responsible,
 * plmparam.title). It takes the search keys and defaults.
 */
public class SuggestResultQueryParam extends SearchQueryParam {
}
