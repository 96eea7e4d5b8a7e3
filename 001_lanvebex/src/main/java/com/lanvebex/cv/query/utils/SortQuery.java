/*
 * Turns a request's sort settings into a SearchQuery sort and reads such a sort back. build picks
 * one of three anonymous subclasses: relevance ranking, no sort, or an explicit multi-field sort.
 * Each subclass's saveQuery writes the "s" parameter when it is called. The relevance variant can
 * also add boost queries to the caller's openQuery list and define a text_relevance virtual field.
 * parseMultiSortQuery reverses the multi-field format into SortElement pairs.
 */
package com.lanvebex.cv.query.utils;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.federated_search.search_utils.query.Order;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamInterface;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.searchapi.xmlv10.client.SearchParameter;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Handle sort option for Navigation and search requests */
public abstract class SortQuery {
  /**
   * @param param servlet request parameters
   * @param sqpi
   * @return a query sort-builder instance
   */
  public static SortQuery build(CVServletParam param, SearchQueryParamInterface sqpi) {
    // sorting by relevance is required
    if (sqpi.isSortedByRelevance()) {
      // Captured as a final local so the anonymous subclass can use it when saveQuery runs later.
      final String username = param.getUsername();
      // Relevance sorting has no explicit fields, so getOrderAttr and getOrderMetas return empty
      // lists for this variant.
      return new SortQuery(Collections.emptyList(), Collections.emptyList()) {
        @Override
        public void saveQuery(final SearchQuery query, final List<CVQuery> openQuery) { buildRankQuery(query, openQuery, username); }
      };
    }

    // case default
    if ((sqpi.getMultiOrderBy().size() != sqpi.getMultiOrderField().size())) {
      // Each field needs a direction at the same index. This size check runs before the empty
      // check, so two empty lists fall through to the no-sort branch.
      throw new IllegalArgumentException("order parameters - invalid size");
    } else if (sqpi.getMultiOrderField().isEmpty()) {
      // No fields requested, so sorting is switched off with "_none_".
      return new SortQuery(Collections.emptyList(), Collections.emptyList()) {
        @Override
        public void saveQuery(final SearchQuery query, final List<CVQuery> openQuery) { query.setParameter("s", "_none_"); } // no sort
      };
   }
   final List<Order> orders = sqpi.getMultiOrderBy();
   final List<String> fields = new ArrayList<>(sqpi.getMultiOrderField().size());
   final List<String> metas = new ArrayList<>(sqpi.getMultiOrderField().size());
   for (final String field : sqpi.getMultiOrderField()) {
     // A field that is blank or has no colon rejects the whole request, not just that one field.
     if (StringUtils.isNullOrBlank(field) || !field.contains(":")) { throw new IllegalArgumentException("field must be a predicate"); }
     // fields and metas stay index-aligned with orders. Only metas is used in the sort expression.
     fields.add(CloudViewName.extractDs6wPredicate(field));
     metas.add(CloudViewName.escapeDs6wPredicate(field));
   }
   return new SortQuery(fields, metas) {
      @Override
      public void saveQuery(final SearchQuery query, final List<CVQuery> openQuery) { buildMultiSortQuery(query, metas, orders); }
    };
  }

  /**
   * Private, so instances come only from build's anonymous subclasses.
   */
  private SortQuery(List<String> fields, List<String> metas) {
    this.fields = fields;
    this.metas = metas;
  }

  /**
   * Sorts by descending text relevance. Depending on configuration, the relevance is weighted by the
   * modification date through the virtual field
   * text_relevance:(1-(0.000000038*(DATE_RELEVANCE)))*(@term.score*@proximity+@b), and optional
   * boost queries for the owner and the content structure are added.
   */

  private static void buildRankQuery(final SearchQuery query, final List<CVQuery> openQuery,
                                     final String username) {
    // sort by relevance
    query.setParameter("s", "desc(text_relevance)");

    // Stays empty unless date tuning is on, and only a non-empty builder creates the virtual
    // field.
    final StringBuilder sbRelevance = new StringBuilder();
    // Tune 1 : descending date-ranking
    if (CVServletConfig.searchRelevanceRank_Date() < 0) {
      // Only the sign of the date setting is used: any negative value turns the date multiplier
      // on.
      sbRelevance.append("(1-(0.000000038*(");
      sbRelevance.append(DATE_RELEVANCE).append(")))*");
    }

    // Tune 2 : increase relevance for query Owner
    if (CVServletConfig.searchRelevanceRank_Owner() > 0) {
      // The owner boost goes into openQuery, not into the sort. It quotes the username and puts
      // the configured weight after w=.
      openQuery.add(new SingleQuery("opt_owner", QueryType.UQL, "OPT owner:" + '"' + username + '"' + "{w=" + CVServletConfig.searchRelevanceRank_Owner() + '}'));
    }

    // Tune 3 : boost relevance for root
    if (CVServletConfig.searchRelevanceRank_ContentStructure() > 0) {
      final double root = CVServletConfig.searchRelevanceRank_ContentStructure();
      final double intermediate = root;

      // Root gets twice the configured boost and Intermediate gets the boost unchanged. A setting
      // of 1.5 produces Root{b=3.0} and Intermediate{b=1.5}.
      openQuery.add(new SingleQuery("opt_content_structure", QueryType.UQL, "OPT ds6w_58_contentstructure:Root{b=" + (2 * root) + "} OPT ds6w_58_contentstructure:Intermediate{b=" + intermediate + "}"));
    }
    // close virtual field
    if (sbRelevance.length() > 0) {
      // Gives text_relevance:(1-(0.000000038*(DATE_RELEVANCE)))*(@term.score*@proximity+@b). The
      // owner and content-structure boosts do not affect whether this field is added.
      sbRelevance.append(DEFAULT_TEXT_RELEVANCE);
      query.setParameter("add_virtual_field", "text_relevance:" + sbRelevance.toString());
    }

  }
  /**
   * Joins each order with its meta. If the orders print as desc and asc, metas a and b give
   * "desc(a),asc(b)".
   */
  private static void buildMultiSortQuery(final SearchQuery query, final List<String> metas,
                                          final List<Order> orders) {
    assert metas.size() == orders.size();
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < metas.size(); i++) {
      sb.append(orders.get(i));
      sb.append('(');
      sb.append(metas.get(i));
      sb.append("),");
    }
    // Removes the trailing comma. metas is never empty here because build returns the no-sort
    // variant for empty lists.
    sb.setLength(sb.length() - 1);
    query.setParameter("s", sb.toString());
  }

  /** @param sq this query is parsed to extract sort element */
  public static List<SortElement> parseMultiSortQuery(final SearchQuery sq) {
    // Reads the format buildMultiSortQuery writes. A missing parameter, a null value or an empty
    // value all give an empty list.
    SearchParameter sp = sq.getParameter("s");
    if (sp != null) { // 'asc(meta)' or 'desc(meta)'
      List<SortElement> sortOrder = new ArrayList<SortElement>();
      if (sp.getValue() == null || sp.getValue().isEmpty()) { return Collections.emptyList(); }
      for (String item : sp.getValue().split(",")) {
        // Drops the last character, which is expected to be ')'.
        item = item.substring(0, item.length() - 1);
        Order dsdlOrder;
        String meta;
        if (item.startsWith("asc")) {
          dsdlOrder = Order.valueOf("asc");
          // 4 and 5 skip "asc(" and "desc(". An item like "_none_" matches neither prefix and is
          // skipped, so it contributes nothing.
          meta = item.substring(4);
        } else if (item.startsWith("desc")) {
          dsdlOrder = Order.valueOf("desc");
          meta = item.substring(5);
        } else {
          continue;
        }
        sortOrder.add(new SortElement(meta, dsdlOrder));
      }
      return sortOrder;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Immutable meta and direction pair returned by parseMultiSortQuery.
   */
  public static final class SortElement {
    public final String meta;
    public final Order  order;

    public SortElement(final String meta, final Order order) {
      this.meta = meta;
      this.order = order;
    }
  }

  /** @param query fill up this search request we will add all filed required to query */
  public abstract void saveQuery(SearchQuery query, List<CVQuery> openQuery);

  /**
   * Returns the internal list itself, which is empty for the relevance and no-sort variants.
   */
  public List<String> getOrderAttr() { return fields; }

  public List<String> getOrderMetas() { return metas; }

  private final List<String>     fields;
  private final List<String>     metas;
  private static final String DEFAULT_TEXT_RELEVANCE = "(@term.score*@proximity+@b)";
  /**
   * Date term that buildRankQuery puts inside the multiplier. It reads ds6w_58_modified and
   * compares it with #now.
   */
  private static final String DATE_RELEVANCE         = "#min(30*86400,#nsecs(#extract(sxiclass_facet_datetime_nofts_ram,"+'"'+"ds6w_58_modified"+'"'+"),#now))";
}
