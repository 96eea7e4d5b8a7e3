package com.lanvebex.cv.query.utils;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.misc.CloudViewName;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * Query for the group_by function.
 * Only the keys of the field mapping table are accepted
 * for the parameter order-by.*/
public final class GroupByQuery {
    private final String field;

    /**
     * Accepted order_by keys mapped to the field class used inside #extract. The created and
     * modified keys share one class.
     */
    private static final Map<String, String> dynProp;
    // Build the field mapping table
    static {
        dynProp = new HashMap<String, String>();
        dynProp.put("ds6w:created", "sxiclass_facet_datetime_nofts_ram");
        dynProp.put("ds6w:modified", "sxiclass_facet_datetime_nofts_ram");
        dynProp.put("ds6w:label", "sxiclass_nofacet_str_nofts_ram");
        dynProp.put("ds6w:responsible", "sxiclass_facet_str_nofts_noram");
        dynProp.put("ds6w:type", "sxiclass_facet_str_nofts_noram");
        dynProp.put("plmparam.title", "sxiclass_nofacet_str_nofts_ram");
    }

    /**
     * Build the queries to search engine
     *
     * @param order_by
     *            order_by parameter
     */
    public GroupByQuery(String order_by) {
        // An unknown key leaves field null, and saveQuery then only sets the sort order. check
        // rejects such keys instead.
        if (dynProp.containsKey(order_by)) {
            field = CloudViewName.extractDs6wPredicate(order_by);
        } else {
            field = null;
        }
    }

    /**
     * Save the parameters names and values for the group_by function call
     *
     * @param query
     *            the search query
     */
    public void saveQuery(SearchQuery query) {
        // One group with one by-expression, keeping the top 1 hit per group with a MAX
        // aggregation.
        if (field != null) {
            query.setParameter("group", "0");
            query.setParameter("group.0.by", "0");
            query.setParameter("group.0.by.0.expr", "#extract(" + dynProp.get(field) + ",\"" + CloudViewName.escapeFieldName(field) + "\")");
            query.setParameter("group.0.topn", "1");
            query.setParameter("group.0.aggregation", "0");
            query.setParameter("group.0.aggregation.0.function", "MAX");
        }
        // Set whether or not grouping applies.
        query.setParameter("s","desc(text_relevance)");
    }

    /**
     * Getter of the field attribute
     *
     * @return String containing the field value.
     */
    public String getField() {
        return field;
    }

    public static void check(String orderByKey) throws InvalidQueryParameterException {
        if (!dynProp.containsKey(orderByKey))
            throw new InvalidQueryParameterException("Unknown order_field parameter: " + orderByKey);
    }
}
