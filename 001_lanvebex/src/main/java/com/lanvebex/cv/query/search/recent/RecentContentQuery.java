/*
 * Serves the recentcontent query: it builds a validated RecentContentParam from either a JSON body
 * or request parameters, and run then fills a RecentContentProcessor and writes its answer. run
 * can add the last indexing date, fetches recent objects only when select predicates were given,
 * and then writes the body, timing each stage. Any failure during processing is logged and
 * rethrown as a CVServletException.
 */
package com.lanvebex.cv.query.search.recent;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.recent_utils.RecentContentParam;
import com.lanvebex.federated_search.recent_utils.RecentContentParser;
import com.lanvebex.federated_search.search_utils.answer.SearchAnswerWriter;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.matrixone.search.indexing.AvailableService;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;

public class RecentContentQuery extends ELLQLQuery<RecentContentParam> {

    private static final Logger logger = Log.logger(RecentContentQuery.class);

    public RecentContentQuery() {
        super(AvailableQueryEnum.recentcontent);
    }

    @Override
    public final RecentContentParam fromJSON(final long id, final JsonParser parser)
            throws JsonParsingException, ParsingException, InvalidQueryException {
        // checkParameter runs on the parsed value before it is returned, so run only receives
        // parameters that passed it; fromParameters follows the same order.
        RecentContentParam param = RecentContentParser.parseJSON(parser, null);
        param.checkParameter();
        return param;
    }

    @Override
    public final RecentContentParam fromParameters(final long id, final Map<String, String[]> parameters)
            throws ParsingException, InvalidQueryException {
        RecentContentParam param = RecentContentParser.parseParameter(parameters);
        param.checkParameter();
        return param;
    }

    @Override
    public void run(final CVServletParam cvServletParam, final RecentContentParam parameters, final HttpOutputParam output)
            throws CVServletException {
        logger.debug("[RECENT_CONTENT_QUERY]");

        // Each timer started in run is stopped in a finally block, so every timing is closed even
        // when a stage throws.
        cvServletParam.timer.start(Timer.Event.PROCESS_QUERY);
        try (RecentContentProcessor processor = new RecentContentProcessor(cvServletParam, parameters)) {

            // A failed indexing-date lookup does not fail the request: the exception is logged at
            // info level and handed to the answer in place of the date.
            if (parameters.getWithIndexingDate()) {
                try {
                    cvServletParam.timer.start(Timer.Event.TIMESTAMP);
                    processor.setIndexingDate(cvServletParam.getLastIndexingDate(AvailableService.Service.FTS), null);
                } catch (CloudviewException | SearchClientException | IOException e) {
                    logger.info("[RECENT_INDEXING_DATE] ", e);
                    processor.setIndexingDate(null, e);
                } finally {
                    cvServletParam.timer.stop(Timer.Event.TIMESTAMP);
                }
            }

            // With a null or empty predicate list, the recent-content lookup is skipped and the
            // answer is written without it.
            if (parameters.getSelectPredicate() != null && !parameters.getSelectPredicate().isEmpty()) {
                try {
                    cvServletParam.timer.start(Timer.Event.RECENT_CONTENT);
                    // The cast requires the servlet's services to be MatrixServices; any other
                    // type throws ClassCastException, which the outer handler catches like any
                    // other failure.
                    processor.setRecentContent((MatrixServices) cvServletParam.services());
                } finally {
                    cvServletParam.timer.stop(Timer.Event.RECENT_CONTENT);
                }
            }

            try {
                cvServletParam.timer.start(Timer.Event.WRITE_ANSWER);
                SearchAnswerWriter.writeBody(output.getJsonGen(), processor.getAnswer());
            } finally {
                cvServletParam.timer.stop(Timer.Event.WRITE_ANSWER);
            }
        } catch (Exception e) {
            logger.error("[Recent Content Failed]", e);
            throw new CVServletException(e);
        } finally {
            cvServletParam.timer.stop(Timer.Event.PROCESS_QUERY);
        }

    }

}
