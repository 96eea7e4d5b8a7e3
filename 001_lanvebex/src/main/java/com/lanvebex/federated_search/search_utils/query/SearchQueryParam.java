/*
 * Holds one search request, with fields named after the request keys so SearchQueryParamParser can
 * assign them directly. The initial field values are the defaults. check validates the request
 * through checkMandatoryParameter, which subclasses override: CSLQueryParam sets a placeholder
 * query before calling up to this one. Getters return the stored lists and maps themselves, so
 * changes made through them change the request.
 */
package com.lanvebex.federated_search.search_utils.query;

import com.lanvebex.federated_search.exceptions.InvalidQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A search request with its defaults: 20 results from 0, no sort, nothing selected, synthesis and
 * synthesis attributes on, every other flag off, mono 6W left to the server. The fields carry the
 * request key names.
 */
public class SearchQueryParam implements SearchQueryParamInterface {

    /**
     * Null until a query is read. check rejects null or blank text.
     */
    protected String query;
    protected String label = "";
    /**
     * Negative nresults and start are rejected only when check runs extended.
     */
    protected int nresults = 20;
    protected int start = 0;
    /**
     * order_field and order_by are paired by position. Nothing here checks that their sizes match.
     */
    protected List<String> order_field = new ArrayList<>();
    protected List<Order> order_by = new ArrayList<>();
    protected List<String> select_predicate = new ArrayList<>();
    protected List<String> select_snippets = new ArrayList<>();
    protected List<String> select_synthesis = new ArrayList<>();
    protected List<String> select_exclude_synthesis = new ArrayList<>();
    protected List<String> select_file = new ArrayList<>();
    protected List<String> select_csl = new ArrayList<>();
    protected List<String> select_uom = new ArrayList<>();
    /**
     * The parser puts entries into this existing map instead of replacing it. A setter call
     * replaces the whole map.
     */
    protected Map<String, String> select_unit = new HashMap<>();
    protected Collection<String> resourceid_in = new ArrayList<>();
    protected Collection<String> resourceid_notin = new ArrayList<>();
    /**
     * Insertion order follows the request. The parser adds to this map, so a predicate given twice
     * keeps its later taggers.
     */
    protected Map<String, List<RefineTagger>> refine = new LinkedHashMap<>();
    protected String locale;
    protected boolean with_nls = false;
    protected boolean with_synthesis = true;
    protected boolean with_synthesis_attribute = true;
    protected boolean with_synthesis_hierarchical = false;
    protected boolean with_synthesis_refine = false;
    protected boolean with_exclude_synthesis_only = false;
    protected boolean with_non_searchable_search = false;
    protected boolean with_indexing_date = false;
    /**
     * Boxed so that null can stand for unset, which is the default.
     */
    protected Boolean enable_mono_sixw;
    protected boolean unescape_slashes_in_attribute_values = false;

    @Override
    public void check(Boolean extended) throws InvalidQueryException {
        // A null extended counts as true, so check(null) runs the same checks as check(true).
        checkMandatoryParameter(extended == null || extended);
    }

    /**
     * A query text is required. When extended, nresults and start must not be negative either.
     */
    protected void checkMandatoryParameter(boolean extended) throws InvalidQueryException {
        // Trimming means a query made only of spaces is rejected the same way as a missing one.
        if (query == null || query.trim().isEmpty()) {
            throw new InvalidQueryException(InvalidQueryException.Type.NO_QUERY, "Missing query parameter!");
        }
        // For example, nresults of -1 passes check(false) but fails check(true).
        if (extended && nresults < 0) {
            throw new InvalidQueryException("nresults must not be negative: " + nresults);
        }
        if (extended && start < 0) {
            throw new InvalidQueryException("start must not be negative: " + start);
        }
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int getNresults() {
        return nresults;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public String getOrderField() {
        // Returns only the first field: ["date", "name"] gives "date", and an empty list gives
        // null.
        return order_field.isEmpty() ? null : order_field.get(0);
    }

    @Override
    public List<String> getMultiOrderField() {
        return order_field;
    }

    @Override
    public List<Order> getMultiOrderBy() {
        return order_by;
    }

    @Override
    public boolean isSortedByRelevance() {
        // Needs exactly one field, so ["relevance", "date"] gives false.
        return order_field.size() == 1 && "relevance".equals(order_field.get(0));
    }

    @Override
    public List<String> getSelectPredicate() {
        return select_predicate;
    }

    /**
     * The setters store the given reference. Passing null makes the matching getter return null
     * instead of an empty list.
     */
    public void setSelectPredicate(List<String> selectPredicate) {
        this.select_predicate = selectPredicate;
    }

    @Override
    public List<String> getSelectSnippets() {
        return select_snippets;
    }

    @Override
    public List<String> getSelectSynthesis() {
        return select_synthesis;
    }

    public void setSelectSynthesis(List<String> selectSynthesis) {
        this.select_synthesis = selectSynthesis;
    }

    @Override
    public List<String> getSelectExcludeSynthesis() {
        return select_exclude_synthesis;
    }

    @Override
    public List<String> getSelectFile() {
        return select_file;
    }

    public void setSelectFile(List<String> selectFile) {
        this.select_file = selectFile;
    }

    @Override
    public List<String> getSelectCSL() {
        return select_csl;
    }

    public void setSelectCSL(List<String> selectCSL) {
        this.select_csl = selectCSL;
    }

    @Override
    public List<String> getSelectUOM() {
        return select_uom;
    }

    @Override
    public Map<String, String> getSelectUnit() {
        return select_unit;
    }

    public void setSelectUnit(Map<String, String> selectUnit) {
        this.select_unit = selectUnit;
    }

    @Override
    public Collection<String> getResourceIdIn() {
        return resourceid_in;
    }

    @Override
    public Collection<String> getResourceIdNotIn() {
        return resourceid_notin;
    }

    @Override
    public Map<String, List<RefineTagger>> getRefine() {
        return refine;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public boolean getWithNLS() {
        return with_nls;
    }

    public void setWithNLS(boolean withNLS) {
        this.with_nls = withNLS;
    }

    @Override
    public boolean getWithSynthesis() {
        return with_synthesis;
    }

    public void setWithSynthesis(boolean withSynthesis) {
        this.with_synthesis = withSynthesis;
    }

    @Override
    public boolean getWithSynthesisAttribute() {
        return with_synthesis_attribute;
    }

    public void setWithSynthesisAttribute(boolean withSynthesisAttribute) {
        this.with_synthesis_attribute = withSynthesisAttribute;
    }

    @Override
    public boolean getWithSynthesisHierarchical() {
        return with_synthesis_hierarchical;
    }

    public void setWithSynthesisHierarchical(boolean withSynthesisHierarchical) {
        this.with_synthesis_hierarchical = withSynthesisHierarchical;
    }

    @Override
    public boolean getWithSynthesisRefine() {
        return with_synthesis_refine;
    }

    @Override
    public boolean getWithExcludeSynthesisOnly() {
        return with_exclude_synthesis_only;
    }

    @Override
    public boolean getWithNonSearchableSearch() {
        return with_non_searchable_search;
    }

    @Override
    public boolean getWithIndexingDate() {
        return with_indexing_date;
    }

    @Override
    public Boolean isMono6W() {
        return enable_mono_sixw;
    }

    /**
     * Passing null puts the flag back in its default, unset state.
     */
    public void setMono6W(Boolean mono6W) {
        this.enable_mono_sixw = mono6W;
    }

    @Override
    public boolean unescapeSlashesInAttributeValues() {
        return unescape_slashes_in_attribute_values;
    }
}
