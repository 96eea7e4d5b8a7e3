/*
 * Applies security to search queries and to returned hits for one request. Hits flow through
 * processHits or processHit into the PostProcessing buffer, and processBuffer runs postFilter on
 * it. close expects that buffer to be empty and logs counters. buildSecuredQuery adds the
 * multi-vault, tenant and export-control clauses to the caller's openQuery, then lets
 * IndexedSecurity wrap the result, falling back to a plain #and(...). buildSecuredGraph wraps a
 * graph node with the same export clause and both V1 security queries.
 */
package com.lanvebex.cv.security;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.cvsearchclient.MultiVaultServer;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.query.utils.CVQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.security.indexed.IndexedSecurity;
import com.lanvebex.cv.security.indexed.v1.IndexedSecurityV1;
import com.lanvebex.cv.security.postprocessing.PostProcessing;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class Security implements AutoCloseable {
  private static final Logger         logger = Log.logger(Security.class);

  public final IndexedSecurity        indexedSecurity;
  public final PostProcessing         postProcessing;
  /**
   * A prebuilt query string, such as one from ExportControl. Blank means no export restriction.
   */
  public final String                 exportControl;
  private final String                tenant;

  /**
   * Each constant's ordinal is its bit position in SecurityOption, so reordering the constants
   * changes existing masks.
   */
  public static enum SecurityOptionEnum {
                                         IGNORE_LOCAL_FILTER,
                                         PRESERVE_RANKING,
                                         POSTPROCESS_BO_REL_SIMULTANEOUSLY,
                                         NAVIGATION_WORKAROUND,
  }
  public static final class SecurityOption {
    /**
     * Bitmask of enabled options, where 0 means none are set. Options can be set but never
     * cleared.
     */
    private int option = 0x0;

    /**
     * NAVIGATION_WORKAROUND has ordinal 3, so it sets bit 0x8.
     */
    public void setOption(final SecurityOptionEnum option) { this.option |= (0x1 << option.ordinal()); }

    /**
     * Shift binds tighter than &, so this tests this.option & (1 << ordinal).
     */
    public boolean getOption(final SecurityOptionEnum option) { return ((this.option & 0x1 << option.ordinal()) != 0x0); }
  }

  public Security(final IndexedSecurity sf, final PostProcessing pp, final String ec, final String tenant) {
    this.indexedSecurity = sf;
    this.postProcessing = pp;
    this.exportControl = ec;
    this.tenant = tenant;
  }

  /**
   * Counts hits across all calls and is only reported in close.
   */
  protected int nbHit = 0;

  public void processHits(Iterator<Hit> it) {
    while (it.hasNext()) {
      processHit(it.next());
    }
    // Flushes hits still buffered after the last one is added.
    processBuffer();
  }

  public void processHit(Hit hit) {
    if (logger.isTraceEnabled()) {
      logger.trace("[Hit] {}", hit.getDid());
    }
    nbHit++;
    postProcessing.addHit(hit);
  }

  public void processBuffer() {
    postProcessing.postFilter();
  }

  @Override
  public void close() {
    // Requires processBuffer after the last processHit. This is checked only when assertions are
    // enabled.
    assert (postProcessing.isEmptyBuffer());
    logger.debug("[CV_PARSER] NbHit {}", nbHit);
    if (!StringUtils.isNullOrEmpty(postProcessing.log())) {
      logger.debug("[SECURITY] {}", postProcessing.log());
    }
  }

  /**
   * Output shape: #securedgraph(<node> <with-post-process query> <no-post-process query>). It
   * always uses the V1 indexed security.
   */
  public StringBuilder buildSecuredGraph(StringBuilder sb, SearchQuery origin, Node node, String localSearch) {
    IndexedSecurityV1 indexedSecurity = this.indexedSecurity.getIndexedSecurityV1();

    if (!StringUtils.isNullOrBlank(exportControl)) {
      // we need to quickly prepend the list of export control parameters to the
      // local query string
      StringBuilder localQueryBuilder = BuildQuery.addQueryHelper(origin, new SingleQuery("ip_export", QueryType.UQL, exportControl),
          new StringBuilder(1024).append("#and("));
      localQueryBuilder.append(localSearch);
      localQueryBuilder.append(")");
      localSearch = localQueryBuilder.toString();
    }

    sb.append("#securedgraph(");
    // Passes this Security to the node so it can build its own part with it.
    node.build(sb, origin, this);

    // Spaces separate the three arguments of #securedgraph.
    sb.append(' ');

    sb.append(indexedSecurity.buildWithPostProcessQuery(origin, localSearch));
    sb.append(' ');
    sb.append(indexedSecurity.buildNoPostProcessQuery(origin, localSearch));

    sb.append(')');

    return sb;
  }

  public String buildSecuredQuery(SearchQuery sq, final List<CVQuery> openQuery) {
    assert (sq != null);
    // Preconditions: a query and a non-empty openQuery. This method appends to the caller's list.
    assert (openQuery != null && !openQuery.isEmpty());

    if (CVServletConfig.isMultiVault()) {
      // distinct hits across vaults
      openQuery.add(MultiVaultServer.QUERY_DISTINCT);
    }
    // The tenant restriction is added only when a tenant is set and the multi-vault
    // distinct-ignore flag is off.
    if (!StringUtils.isNullOrBlank(tenant) && !CVServletConfig.isMultiVaultDistinctIgnored()) {
      // restrict to the tenant
      final CVQuery tenantQuery = BuildQuery.buildTenantQueryHelper(sq, tenant);
      openQuery.add(tenantQuery);
    }
    if (!StringUtils.isNullOrBlank(exportControl)) {
      openQuery.add(new SingleQuery("ip_export", QueryType.UQL, exportControl));
    }
    StringBuilder outputQuery = new StringBuilder(1024);
    // Joins all openQuery entries, including those just added, into outputQuery.
    BuildQuery.buildQueryListHelper(sq, openQuery, outputQuery);

    String secureQuery = "";
    // When indexed security is off or returns blank, the fallback below applies.
    if (indexedSecurity.useIndexedSecurity()) {
      secureQuery = indexedSecurity.buildSecuredQuery(sq, outputQuery.toString().trim());
    }
    if (StringUtils.isNullOrBlank(secureQuery)) {
      // The fallback only joins the clauses with #and and adds no indexed security filter.
      secureQuery = "#and(" + outputQuery.toString().trim() + ")";
    }
    return secureQuery;
  }

}
