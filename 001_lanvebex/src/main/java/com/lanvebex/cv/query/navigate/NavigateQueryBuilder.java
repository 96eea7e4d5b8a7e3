package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to build the query to be sent to cloudview
 * 
 */
public class NavigateQueryBuilder {

  /** BOR command */
  private final static String BOR = " BOR ";
  /** or command */
  private final static String OR = " OR ";

  private final NavigateParam param;
  private final CVServletParam cvServletParam;

  /**
   * Constructor of the NavigateQueryBuilder
   * 
   * @param cvServletParam technical parameters for navigate
   * @param param navigate parameters
   */
  public NavigateQueryBuilder(CVServletParam cvServletParam, NavigateParam param) {
    this.cvServletParam = cvServletParam;
    this.param = param;
  }

  /**
   * Build the query to be sent to cloudview
   * 
   * @return the query to be sent to cloudview
   * @throws InvalidQueryException if the query is too big
   */
  public String buildNextQuery() throws InvalidQueryException {
    List<String> queries = new ArrayList<>();
    for (NavigatePattern pattern : param.in.patterns) {
      // One subquery per pattern. combineQueries later drops null or empty ones.
      queries.add(pattern.buildNextQuery(param));
    }

    String query = combineQueries(queries, false);

    // The limit is 4,000,000 characters. The message's 125k physicalids implies about 32
    // characters per physicalid per pattern (4,000,000 / 125,000).
    if (query.length() > NavigateConstants.QUERY_SIZE_LIMIT) {
      Log.logger.error("[{}][NAVIGATE][BUILD NEXT QUERY] Error, following query is too big : {}", cvServletParam.id, query);
      throw new InvalidQueryException("Query too big. Max allowed query size is 4 Mo, which makes around 125k physicalids * pattern, so 12.5k physicalids if you have 10 patterns.");
    }
    return query;
  }

  /**
   * Build a query that corresponds to the post filtering query, by combining the post filter queries of each pattern in filter map.
   * 
   * @param filterMap
   * @return a query that corresponds to the post filtering query
   */
  public String buildPostFilterQuery(Map<Integer, List<ExtendedHit>> filterMap) {
    List<String> queries = new ArrayList<>();
    for (int relIndex : filterMap.keySet()) {
      queries.add(param.in.patterns.get(relIndex).buildPostFilterQuery(param, filterMap.get(relIndex)));
    }
    return combineQueries(queries, false);
  }

  /**
   * Combine all queries into a single one.
   * 
   * @param queries
   * @param bor
   * @return the combined query, or an empty string if there is no query
   */
  public static String combineQueries(List<String> queries, boolean bor) {
    // Example: ["a", "b"] with bor false gives "((a) OR (b))". A single query is returned as is,
    // without parentheses.
    if (queries.isEmpty()) {
      return "";
    }
    if (queries.size() == 1) {
      return queries.get(0) == null ? "" : queries.get(0);
    }

    StringBuilder sb = new StringBuilder();
    sb.append("(");
    boolean first = true;
    for (String query : queries) {
      // Null or empty parts are skipped, and a separator is written only between kept parts.
      if (query == null || query.isEmpty()) {
        continue;
      }

      if (first) {
        first = false;
      } else {
        if (bor) {
          sb.append(BOR);
        } else {
          sb.append(OR);
        }
      }

      sb.append("(");
      sb.append(query);
      sb.append(")");
    }
    if (first) {
      return "";
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Return the list of meta to retrieve on post filter query. These meta are used to retrieve the direction of a specific hit.
   * 
   * @return the list of meta to retrieve on post filter query.
   */
  public String retrievePostFilterMetaList() {
    Set<String> metaList = new HashSet<>();
    for (NavigatePattern pattern : param.in.patterns) {
      metaList.addAll(pattern.retrievePostFilterMetaList(param));
    }
    StringBuilder sb = new StringBuilder();
    for (String meta : metaList) {
      sb.append(meta).append(",");
    }
    // Drops the trailing comma, e.g. {a, b} gives "a,b". The set removes metas shared by several
    // patterns, and its order is not fixed.
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Get the list of metas to return for all the patterns
   * 
   * @return the list of metas to return
   */
  public String retrieveMetaList() {
    Set<String> metaList = new HashSet<>();
    for (NavigatePattern pattern : param.in.patterns) {
      metaList.addAll(pattern.retrieveMetaList(param));
    }
    StringBuilder sb = new StringBuilder();
    for (String meta : metaList) {
      sb.append(meta).append(",");
    }
    // Same comma trimming as the post-filter meta list.
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Write result for the specified pattern to the outputParam.validResults mapping
   * 
   * @param patternId the pattern id to consider
   */
  public void writeResult(String patternId) {
    Map<String, Map<String, List<NavigateResult>>> validResults = param.out.validResults;
    for (NavigateResult result : param.tmp.curInputAsMap.get(patternId).values()) {
      // A result is added under each of its root ids, so one result can appear under several
      // roots.
      for (String rootId : result.rootIds) {
        if (validResults.containsKey(rootId)) {
          if (validResults.get(rootId).containsKey(patternId)) {
            validResults.get(rootId).get(patternId).add(result);
          } else {
            List<NavigateResult> list = new ArrayList<>();
            list.add(result);
            validResults.get(rootId).put(patternId, list);
          }
        } else {
          Map<String, List<NavigateResult>> mp = new HashMap<>();
          List<NavigateResult> list = new ArrayList<>();
          list.add(result);
          mp.put(patternId, list);
          validResults.put(rootId, mp);
        }
      }
    }
  }
}
