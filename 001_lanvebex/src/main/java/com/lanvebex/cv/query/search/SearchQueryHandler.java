/*
 * Runs one search request from validation to a JSON answer. run is final and delegates to
 * runLocal, then writes the answer and times the writing. runLocal validates the parameters and
 * creates the builder. It then opens the file backend, processor, security and search client as
 * resources, optionally records the indexing date, and builds and sends the query. After checking
 * the engine status it passes hits through security and then the processor. Subclasses supply only
 * the four factory methods, and timer events bracket each phase.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.cvsearchclient.SearchQueryExt;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.SearchAnswerWriter;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParamInterface;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.matrixone.search.indexing.AvailableService;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;

public abstract class SearchQueryHandler<QueryParamInterface extends SearchQueryParamInterface, QueryParam extends QueryParamInterface> extends ELLQLQuery<QueryParam> {
  private static final Logger logger = Log.logger(SearchQueryHandler.class);
  
  protected SearchQueryHandler(AvailableQueryEnum type) {
    super(type);
  }

  /**
   * The four factories are called in this order; the processor returned by createSearchProcessor
   * is cast to SecurityProcessor for createSecurity, so it must implement that type or a
   * ClassCastException follows.
   */
  protected abstract SearchQueryBuilder createSearchQueryBuilder(CVServletParam servletParam, QueryParamInterface queryParam);

  protected abstract FileBackend createFileBackend(CVServletParam servletParam, SearchQueryBuilder builder);

  protected abstract SearchProcessor createSearchProcessor(CVServletParam servletParam, SearchQueryBuilder builder, FileBackend file);

  protected abstract Security createSecurity(CVServletParam servletParam, SecurityProcessor postProcessing);

  /**
   * The whole answer is built before any output is written; WRITE_ANSWER is stopped even if
   * writing fails.
   */
  @Override
  public final void run(CVServletParam servletParam, QueryParam queryParam, HttpOutputParam httpParam) throws IOException, SearchClientException, CVServletException, CloudviewException,
      InvalidQueryException {

    JSONAnswer answer = runLocal(servletParam, queryParam);

    try {
      servletParam.timer.start(Timer.Event.WRITE_ANSWER);
      SearchAnswerWriter.writeBody(httpParam.getJsonGen(), answer);
    } finally {
      servletParam.timer.stop(Timer.Event.WRITE_ANSWER);
    }
  }

  public JSONAnswer runLocal(CVServletParam servletParam, QueryParamInterface queryParam) throws IOException, SearchClientException, CVServletException, CloudviewException,
      InvalidQueryException {

    try {

      // The outer finally stops this timer and PROCESS_QUERY whether the request succeeds or
      // throws.
      servletParam.timer.start(Timer.Event.COMPLETE_QUERY);
      
      if (queryParam == null) {
        throw new InvalidQueryException("Invalid query");
      }

      queryParam.check(null);

      // Lists longer than the configured limit are rejected while a list exactly at the limit
      // passes, so with a limit of 1000, 1001 ids throw.
      if ((queryParam.getResourceIdIn() != null) && (queryParam.getResourceIdIn().size() > CVServletConfig.search_resourceid_limit())) {
        throw new InvalidQueryException("Resourceidin limit exceeded, max " + CVServletConfig.search_resourceid_limit());
      }

      if ((queryParam.getResourceIdNotIn() != null) && (queryParam.getResourceIdNotIn().size() > CVServletConfig.search_resourceid_limit())) {
        throw new InvalidQueryException("Resourceidnotin limit exceeded, max " + CVServletConfig.search_resourceid_limit());
      }

      SearchQueryBuilder oneS6wQueryBuilder;

      try {
        // BUILD_QUERY is timed twice: once for creating the builder and again for building the
        // query.
        servletParam.timer.start(Timer.Event.BUILD_QUERY);
        oneS6wQueryBuilder = createSearchQueryBuilder(servletParam, queryParam);
      } finally {
        servletParam.timer.stop(Timer.Event.BUILD_QUERY);
      }

      JSONAnswer completeAnswerToReturn;
      servletParam.timer.start(Timer.Event.PROCESS_QUERY);
      // Try-with-resources closes these in reverse order: search client, security, processor, then
      // file backend.
      try (FileBackend fileBackend = createFileBackend(servletParam, oneS6wQueryBuilder);
          SearchProcessor searchProcessor = createSearchProcessor(servletParam, oneS6wQueryBuilder, fileBackend);
          Security security = createSecurity(servletParam, (SecurityProcessor) searchProcessor);
          SearchClient search = servletParam.getSearchClient(false);) {

        // A failure to read the indexing date does not fail the search; it is logged and the
        // exception is handed to the processor instead.
        if (queryParam.getWithIndexingDate()) {
          try {
            servletParam.timer.start(Timer.Event.TIMESTAMP);
            searchProcessor.setIndexingDate(servletParam.getLastIndexingDate(AvailableService.Service.FTS), null);
          } catch (CloudviewException | SearchClientException | IOException e) {
            logger.info("[SEARCH_INDEXING_DATE] ", e);
            searchProcessor.setIndexingDate(null, e);
          } finally {
            servletParam.timer.stop(Timer.Event.TIMESTAMP);
          }
        }

        SearchQueryExt searchQueryToSend;
        try {
          servletParam.timer.start(Timer.Event.BUILD_QUERY);
          searchQueryToSend = oneS6wQueryBuilder.buildSearchQuery(servletParam, security, fileBackend);
        } finally {
          servletParam.timer.stop(Timer.Event.BUILD_QUERY);
        }

        SearchAnswer searchAnswer;
        Iterator<Hit> hitIt;
        servletParam.timer.start(Timer.Event.CLOUDVIEW);
        try {
          searchAnswer = search.getResults(searchQueryToSend);
          hitIt = searchAnswer.getHitsIterator();
        } finally {
          servletParam.timer.stop(Timer.Event.CLOUDVIEW);
        }

        // The hit id string is assembled only when trace logging is on.
        if (logger.isTraceEnabled()) {
          StringBuilder sb = new StringBuilder(searchAnswer.getHits().size() * 8);
          for (Hit h : searchAnswer.getHits()) {
            sb.append(" ").append(h.getDid());
          }
          logger.trace("[EXALEAD_HITS] {} hit(s):{}", searchAnswer.getHits().size(), sb);
        }

        Map listStat = searchAnswer.getStats();
        logger.debug("[EXALEAD_STAT] {}", listStat.toString());

        // Engine status is checked before any hit is processed, so a bad status stops the request
        // here.
        CloudViewUtils.checkCloudviewStatus(listStat);

        try {
          servletParam.timer.start(Timer.Event.PARSE_RESULT);
          // Security sees the hits before the processor post-processes the answer.
          security.processHits(hitIt);
          searchProcessor.postProcessAnswer(searchAnswer);
        } finally {
          servletParam.timer.stop(Timer.Event.PARSE_RESULT);
        }
        // The answer is taken while the resources are still open, before the try block closes
        // them.
        completeAnswerToReturn = searchProcessor.getAnswer();
      }

      return completeAnswerToReturn;
    } finally {
      servletParam.timer.stop(Timer.Event.PROCESS_QUERY);
      servletParam.timer.stop(Timer.Event.COMPLETE_QUERY);
    }
  }

}
