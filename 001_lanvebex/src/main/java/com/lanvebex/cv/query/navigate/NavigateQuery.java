/*
 * Parses a navigate request from JSON and runs it, either by forwarding the raw request to an SGI
 * endpoint or by running search rounds locally. Each local round builds queries from the patterns
 * still alive, fetches hits, runs a second post-filter query when some hits need one, passes the
 * hits through the security processor, and collects results that seed the next round. The rounds
 * stop once every pattern is dead. A post-processor then enriches the collected results and the
 * JSON writer emits them. The security object is closed in a finally block once it has been
 * created.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateParam;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;

public class NavigateQuery extends ELLQLQuery<NavigateParam> {

    private static final Logger logger = Log.logger(NavigateQuery.class);

    public NavigateQuery() {
        super(AvailableQueryEnum.navigate);
    }

    static public final String QUERY_REDIRECT_TO_SGI = "redirectQueryToSGI";

    @Override
    public NavigateParam fromJSON(long id, JsonParser parser) throws IOException, ParsingException, InvalidQueryException {
        ParsedNavigateParam res = com.lanvebex.federated_search.navigate_utils.NavigateParser.parseJSON(parser, JSONUtils.logger);
        // The parsed request is checked before it is wrapped, so a request that fails the check
        // surfaces through the declared InvalidQueryException and no NavigateParam is built.
        res.checkParameters();
        return new NavigateParam(res);
    }

    /**
     * This overload also stores the raw request text on the parsed params so it can be replayed
     * unchanged; run sends pnp.jsonInput as the body of the SGI call.
     */
    public NavigateParam fromJSON(long id, JsonParser parser, String sgiJsonRequest) throws IOException, ParsingException, InvalidQueryException {
        ParsedNavigateParam res = com.lanvebex.federated_search.navigate_utils.NavigateParser.parseJSON(parser, JSONUtils.logger);
        //We need it to replay as it is on SGI
        res.jsonInput = sgiJsonRequest;
        res.checkParameters();
        return new NavigateParam(res);
    }

    @Override
    public void run(CVServletParam param, NavigateParam in, HttpOutputParam outs) throws CVServletException, CloudviewException, InvalidQueryException, IOException, SearchClientException, FederatedSearchException {

        // Before either branch runs, each pattern gets one starting NavigateResult per input id,
        // so both SGI handling and the local rounds begin from the same seeds.
        for (NavigatePattern pattern : in.in.patterns) {
            for (String id : in.in.pnp.inputIds) {
                pattern.curInputAsMap.put(id, new NavigateResult(id));
            }
        }

        // Any exception here is logged and rewrapped into a new CVServletException, including the
        // one raised for a missing URL. When SGI is not chosen, control falls through to local
        // navigation.
        try {
            if (NavigateSGIQueryHandler.isQuerytoSGI(param, in)) {

                String sgiUrl = NavigateSGIQueryHandler.getSGIUrl(param);
                if (sgiUrl == null) {
                    throw new CVServletException("Cannot find an SGI url. Please send your query again without SGI parameter");
                } else {
                    // The response is closed by try-with-resources after handling, and the return
                    // that follows skips local navigation entirely.
                    try (CloseableHttpResponse sgiResponse = NavigateSGIQueryHandler.SGIProcess(sgiUrl, param.getTenant(), in.in.pnp.jsonInput, param)) {
                        NavigateSGIQueryHandler.handleSGIResponse(param, in, sgiResponse, outs);
                    }
                    return;
                }

            }
        } catch (Exception ex) {
            logger.error("Something went wrong during SGI process", ex);
            throw new CVServletException(ex);
        }

        // init security (if needed)
        Security security = param.newSecurity(new NavigateProcessor(param, in), Security.SecurityOptionEnum.NAVIGATION_WORKAROUND);
        // Everything after the security object is created sits inside this try, so security.close
        // runs whether the rounds and the writing succeed or throw.
        try {

        @SuppressWarnings("resource")
        CVAccess cva = new CVAccess(param, in.in.pnp.label, security);

        // Only requests whose flags contain countCVcalls ask cva to count its calls, with in.out
        // passed as the destination.
        if (in.in.pnp.flags.contains("countCVcalls")) {
            cva.startCountingCalls(in.out);
        }

        // Each iteration is one search round over all patterns. The loop depends on
        // prepareNextQueries eventually marking every pattern dead.
        while (!NavigatePattern.areAllDead(in.in.patterns)) {

            List queries = NavigatePattern.buildNextQueries(in.in.patterns, in);
            Collection<String> metalist = NavigatePattern.retrieveMetas(in.in.patterns);
            // The previous round's results are cleared only after the next queries and the meta
            // list have been built from the patterns.
            NavigatePattern.clearResults(in.in.patterns);
            SearchAnswer sa = cva.run(queries, metalist, SetupQueryParametersEnum.NAV);

            // Hits whose filter could not be applied in the main query are checked by a second query
            Map<NavigatePattern, List<ExtendedHit>> postFilterMap = NavigatePattern.getHitsToPostFilter(in.in.patterns, sa);

            // The second query runs only when at least one hit needs post-filtering, and
            // postFilterHits consumes that answer's hits against the map.
            if (!postFilterMap.isEmpty()) {

                SearchAnswer postFilterSA = cva.run(NavigatePattern.buildPostFilterQueries(in, postFilterMap),
                        NavigatePattern.retrievePostFilterMetas(in.in.patterns), SetupQueryParametersEnum.NAV);

                NavigatePattern.postFilterHits(in.in.patterns, postFilterMap, postFilterSA.getHitsIterator());
            }

            // Now we can process the results
            security.processHits(sa.getHitsIterator());

            // Each pattern's results for this round are appended to the output before the next
            // round's dead check.
            Map<NavigatePattern, Collection<NavigateResult>> curResults = NavigatePattern.prepareNextQueries(in.in.patterns);
            in.out.addResults(curResults);
        }

        // Now that we have all the data, we need to do additional processing and then
        // write
        NavigatePostProcessor postprocessor = new NavigatePostProcessor(param, in);
        // Post-processing runs once, after all rounds have finished.
        postprocessor.postProcess();

        // The timer stops in a finally block, so the write-answer event is closed even if writing
        // throws.
        param.timer.start(Timer.Event.WRITE_ANSWER);
        try {
            new JsonNavWriter(param.id, outs.getJsonGen(), postprocessor, in).writeOutput();
        } finally {
            param.timer.stop(Timer.Event.WRITE_ANSWER);
        }

        } finally {
            security.close();
        }
    }

}
