package com.lanvebex.federated_search.search_utils.query;

import com.lanvebex.federated_search.exceptions.InvalidQueryException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A search request as the query builders read it. The request keys are listed on
 * {@link SearchQueryParamParser}.
 */
public interface SearchQueryParamInterface {

    /**
     * Checks the request before it is run.
     *
     * @param extended also check the values that have defaults (null counts as true)
     */
    void check(Boolean extended) throws InvalidQueryException;

    String getQuery();

    String getLabel();

    int getNresults();

    int getStart();

    /** The first order field, or null. */
    String getOrderField();

    List<String> getMultiOrderField();

    List<Order> getMultiOrderBy();

    /** True when the only order field is "relevance". */
    boolean isSortedByRelevance();

    List<String> getSelectPredicate();

    List<String> getSelectSnippets();

    List<String> getSelectSynthesis();

    List<String> getSelectExcludeSynthesis();

    List<String> getSelectFile();

    List<String> getSelectCSL();

    List<String> getSelectUOM();

    /** Unit wanted for each predicate. */
    Map<String, String> getSelectUnit();

    Collection<String> getResourceIdIn();

    Collection<String> getResourceIdNotIn();

    /** Refinements by 6W predicate. */
    Map<String, List<RefineTagger>> getRefine();

    String getLocale();

    boolean getWithNLS();

    boolean getWithSynthesis();

    boolean getWithSynthesisAttribute();

    boolean getWithSynthesisHierarchical();

    boolean getWithSynthesisRefine();

    boolean getWithExcludeSynthesisOnly();

    boolean getWithNonSearchableSearch();

    boolean getWithIndexingDate();

    /** Null when the request leaves it to the server setting. */
    Boolean isMono6W();

    boolean unescapeSlashesInAttributeValues();
}
