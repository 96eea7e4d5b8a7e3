/*
 * Serves a progressive expand request by parsing a JSON body into a ProgressiveExpandQueryParam,
 * building the search query, and sending the raw search results back as JSON. run first calls
 * parse() and then builds the query with ProgressiveExpandQueryBuilder inside a Security scope. It
 * then copies the result stream byte for byte into the servlet response. Timers mark the
 * BUILD_QUERY and PROCESS_QUERY phases, and their values are logged even when the search fails.
 */
package com.lanvebex.cv.query.expand.progressive_expand.v1;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.SecurityConfig;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderLight;
import com.lanvebex.cv.query.expand.FleaExpandProcessor;
import com.lanvebex.cv.query.expand.parsing.progressive_expand.ProgressiveExpandParser;
import com.lanvebex.cv.query.expand.progressive_expand.ProgressiveExpandSecurityProcessor;
import com.lanvebex.cv.query.expand.query_param.progressive_expand.ProgressiveExpandQueryParam;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.security.Security;
import com.lanvebex.cv.security.indexed.IndexedSecurityVersion;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class ProgressiveExpandQuery  extends ELLQLQuery {

    /**
     * Stays null until fromJSON sets it; run asserts it is non-null after parse().
     */
    protected ProgressiveExpandQueryParam queryParam = null;

    public ProgressiveExpandQuery(CVServletParam cvServletParam) {
        super(cvServletParam);
    }

    @Override
    protected void fromJSON(long id, InputStream is) throws CVServletException {
        try {
            // With debug on, the body is read fully into a String so the same text can be both
            // logged and parsed, since the stream can be consumed only once.
            if (Log.logger.isDebugEnabled()) {
                final String json = IOUtils.toString(is, StandardCharsets.UTF_8.name());
                Log.logger.debug("[{}][{}][PROG_EXPAND_QUERY_INPUT] {}", this.cvServletParam.id, className, json);
                this.queryParam = ProgressiveExpandParser.parseProgressiveExpandJSONQuery(json);
            } else {
                // Without debug, it parses straight from the stream and never holds the whole body
                // as a String.
                this.queryParam = ProgressiveExpandParser.parseProgressiveExpandJSONQuery(is);
            }
        } catch (IOException e) {
            // Only an IOException is mapped here, and it becomes an InvalidQueryException that
            // carries its message; other exceptions from the parser propagate unchanged.
            Log.logger.info("[{}][{}][PROG_EXPAND_QUERY_INPUT] Unable to parse the input json", cvServletParam.id, className, e);
            throw new InvalidQueryException("ProgressiveExpand: Unable to parse the input json: " + e.getMessage());
        }
    }

    /**
     * Called from run's finally block. BUILD_QUERY is not covered because run logs it as soon as
     * that phase stops.
     */
    protected void log() {
        Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Timer.Event.PARSE_QUERY));
        Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Timer.Event.BUILD_INDEXED_SECURITY));
        Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Timer.Event.PROCESS_QUERY));
    }

    /**
     * Uses indexed security version ONE, the progressive-expand indexed security config and
     * default options, and wraps the given processor.
     */
    protected Security createSecurity(SecurityProcessor securityProcessor) {
        final Security.SecurityParameter securityParameter = new Security.SecurityParameter(
                this.cvServletParam, IndexedSecurityVersion.ONE,
                SecurityConfig.progExpandIndexedSecurity(), new Security.SecurityOption(), securityProcessor);
        return new Security(securityParameter);
    }

    @Override
    public void run() throws CVServletException, SearchClientException, IOException, CloudviewException {
        parse();
        // This check only runs with -ea; otherwise a null queryParam surfaces later inside the
        // builder.
        assert(this.queryParam != null);
        cvServletParam.timer.start(Timer.Event.BUILD_QUERY);
        Log.logger.debug("[{}][{}][PROG_EXPAND_QUERY]", this.cvServletParam.id, className);

        final ProgressiveExpandQueryBuilder queryBuilder = new ProgressiveExpandQueryBuilder(cvServletParam, this.queryParam);
        // Resources are closed in reverse order: expandProcessor, then security, then the search
        // client.
        try (final SearchClient searchClient = BuildQuery.getSearchClient(this.cvServletParam.id, true, this.cvServletParam.getUsername())) {
            try (final Security security = createSecurity(new ProgressiveExpandSecurityProcessor());
                    final FleaExpandProcessor expandProcessor = new FleaExpandProcessor(this.cvServletParam, security);) {
                // The query is built only once security exists, because the builder takes it as
                // input.
                queryBuilder.buildExpandQuery(security);
                this.cvServletParam.timer.stop(Timer.Event.BUILD_QUERY);
                Log.logger.debug(cvServletParam.timer.toString(cvServletParam.id, Timer.Event.BUILD_QUERY));
                this.cvServletParam.timer.start(Timer.Event.PROCESS_QUERY);
                execute(queryBuilder, searchClient, expandProcessor);
            }
        } finally {
            // This runs for any failure from opening the search client onward, so the timings are
            // still logged; a failure in parse() or in the builder constructor skips it.
            cvServletParam.timer.stop(Timer.Event.PROCESS_QUERY);
            this.log();
        }
    }

    protected void execute(ExpandQueryBuilderLight queryBuilder, SearchClient searchClient, FleaExpandProcessor expandProcessor) throws IOException, SearchClientException {
        // The headers are set before the output stream is fetched, because the body written below
        // is sent unchanged.
        this.cvServletParam.getOutputParam().setContentType("application/json");
        this.cvServletParam.getOutputParam().setCharacterEncoding("UTF-8");
        // Only the search input stream is closed here; the servlet output stream is left open.
        try (InputStream is = searchClient.getResultsAsStream(queryBuilder.getSearchQuery());) {
            OutputStream os = this.cvServletParam.getOutputParam().getOutputStream();
            // The body is copied in 4096-byte chunks until read returns -1. For example, a
            // 10000-byte result is written as 4096, 4096 and then 1808 bytes.
            byte[] buffer = new byte[4096];
            int len = is.read(buffer);
            while (len != -1) {
                os.write(buffer, 0, len);
                len = is.read(buffer);
            }
        }

    }
}
