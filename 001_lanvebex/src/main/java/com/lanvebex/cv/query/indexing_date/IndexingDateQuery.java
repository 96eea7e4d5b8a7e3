/*
 * Turns a JSON request into an IndexingDateParam, computes per-service indexing dates through
 * MatrixServices, and writes either the full per-service dates or a single probe status into the
 * JSON output. fromJSON must run first, because run relies on the param having passed check(). The
 * static getLastIndexingDate builds an IndexingDateProcessor, sends its CloudView query, feeds
 * every hit back to that processor and returns the processor's service-to-date map. Timer events
 * bracket each phase: query building, CloudView access and hit parsing.
 */
package com.lanvebex.cv.query.indexing_date;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.SearchAnswerWriter;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.indexing.AvailableService;

import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class is handling incoming HTTP requests asking to compute the
 * smallest indexing_date and also the greatest indexing_date value for each service
 * on the available vault
 * @see IndexingDateProcessor
 */
public class IndexingDateQuery extends ELLQLQuery<IndexingDateParam>
{
    private static final Logger logger = Log.logger(IndexingDateQuery.class);

    /**
     * These key names are compile-time constants because the String switch in fromJSON uses them
     * directly as case labels.
     */
    private static final String label = "label";
    private static final String probe = "probe";
    private static final String select_service = "select_service";
    private static final String select_vault = "select_vault";

    public IndexingDateQuery()
    {
        super(AvailableQueryEnum.indexingDate);
    }

    /**
     * Parses the JSON request to extract the indexingDate param
     * @param queryId the unique queryId used
     * @param jsonParser the JSON parser
     * @return the associated query param {@code IndexingDateParam}
     */
    @Override
    public final IndexingDateParam fromJSON(long queryId, JsonParser jsonParser) throws JsonParsingException, ParsingException, InvalidQueryException
    {
        // A fresh param starts with label "indexDate", probe false and no services or vaults, so
        // any key missing from the request keeps these defaults.
        IndexingDateParam indexingDateParam = new IndexingDateParam();

        // Only KEY_NAME events are acted on, and any key not listed is ignored.
        while (jsonParser.hasNext()) {
            JsonParser.Event event = jsonParser.next();
            switch (event) {
            case KEY_NAME:
                final String key = jsonParser.getString();
                switch (key) {
                case label:
                    String labelValue = JSONUtils.parseString(jsonParser, label);
                    indexingDateParam.setLabel(labelValue);
                    break;
                case probe:
                    boolean probeValue = JSONUtils.parseBool(jsonParser, probe);
                    indexingDateParam.setProbe(probeValue);
                    break;
                case select_service:
                    List<AvailableService.Service> services = JSONUtils.parseListEnum(AvailableService.Service.class, jsonParser, select_service);
                    indexingDateParam.setService(services);
                    break;
                case select_vault:
                    // The next event is read ahead to tell null from a list: null turns on
                    // fetchVaults and leaves the vault set empty, while any other event is passed
                    // to parseListString as the list's opening event.
                    JsonParser.Event next = jsonParser.next();
                    if (next == JsonParser.Event.VALUE_NULL) {
                        indexingDateParam.setFetchVaults(true);
                    } else {
                        List<String> vaults = JSONUtils.parseListString(jsonParser, next, select_vault);
                        indexingDateParam.setVault(vaults);
                    }
                    break;
                default:
                }
                break;
            default:
            }
        }
        // Rejects the request when select_service was missing or empty, because setService ignores
        // a null list and leaves the service list empty.
        indexingDateParam.check();
        return indexingDateParam;
    }

    @Override
    public void run(CVServletParam servletParam, IndexingDateParam queryParam, HttpOutputParam outputParam) throws IOException, CloudviewException, CVServletException, SearchClientException
    {
        try {
            MatrixServices services = ((MatrixServices)servletParam.services());
            // Stopped in the finally block, so the PROCESS_QUERY timer is closed even when the
            // lookup or the writing throws.
            servletParam.timer.start(Timer.Event.PROCESS_QUERY);
            Map<AvailableService.Service, JSONAnswer.IndexingDate> indexingDateByService = services.getLastIndexingDate(queryParam);
            // A normal request writes every service's dates, and a probe request writes only an OK
            // or WARNING status.
            if (!queryParam.getProbe()) {
                write(outputParam.getJsonGen(), indexingDateByService);
            } else {
                writeProbe(outputParam.getJsonGen(), indexingDateByService);
            }
        } finally {
            servletParam.timer.stop(Timer.Event.PROCESS_QUERY);
        }
    }

    public static Map<AvailableService.Service, JSONAnswer.IndexingDate> getLastIndexingDate(CVServletParam servletParam, IndexingDateParam queryParam) throws CloudviewException, SearchClientException, IOException
    {
        // Build the indexingDate search query. It is formed by two sub-query:
        // 1. A query restricting the results to the tenant.
        // 2. A UQL query core by using the service's specific query.
        // When the probe flag is set to true, no tenant is used.
        String tenant = queryParam.getProbe() ? null : servletParam.getTenant(null);
        // store the vault/service we will find with the indexingDate query
        // we are only interested on the smallest and the greatest indexing_date value.
        IndexingDateProcessor indexingProcessor = new IndexingDateProcessor(queryParam, servletParam.getLabelID(), tenant);
        // try-with-resources closes the search client after a return or an exception.
        try (SearchClient client = servletParam.getSearchClient(false)) {
            servletParam.timer.start(Timer.Event.BUILD_QUERY);
            SearchQuery searchQuery = indexingProcessor.getSearchQuery();
            servletParam.timer.stop(Timer.Event.BUILD_QUERY);
            // log the generated query
            logger.debug("[INDEXING_DATE] {}", searchQuery.toString());
            servletParam.timer.start(Timer.Event.CLOUDVIEW);
            SearchAnswer answer = client.getResults(searchQuery);
            // The hit iterator is taken inside the CLOUDVIEW timing, so the time spent fetching
            // results counts as CloudView time rather than parsing time.
            Iterator<Hit> hitIterator = answer.getHitsIterator();
            servletParam.timer.stop(Timer.Event.CLOUDVIEW);
            Map<String, String> cloudviewStats = answer.getStats();
            logger.debug("[EXALEAD_STAT] {}", cloudviewStats.toString());
            // Check if the CloudView query is correct and did generate some error
            CloudViewUtils.checkCloudviewStatus(cloudviewStats);
            servletParam.timer.start(Timer.Event.PARSE_RESULT);
            // For each vault, the processor keeps the latest date for FTS and the oldest date for
            // EXPAND and EXPAND_3D, and it skips hits whose vault or document type is not
            // accepted.
            while (hitIterator.hasNext()) {
                Hit hit = hitIterator.next();
                indexingProcessor.processHit(hit);
            }
            servletParam.timer.stop(Timer.Event.PARSE_RESULT);
            // Map entries are created only for hits that pass the vault and type filters, so a
            // query with zero accepted hits returns an empty map.
            return indexingProcessor.getLastIndexingDate();
        }
    }

    private void write(JsonGenerator jsonGen, Map<AvailableService.Service, JSONAnswer.IndexingDate> stats)
    {
        // Writes one indexing-date block per service in the map, named by the enum constant, for
        // example "FTS".
        for(Map.Entry<AvailableService.Service, JSONAnswer.IndexingDate> entry : stats.entrySet()) {
            AvailableService.Service service = entry.getKey();
            JSONAnswer.IndexingDate indexingDate = entry.getValue();
            SearchAnswerWriter.writeIndexingDate(jsonGen, indexingDate, service.name());
        }
    }

    private void writeProbe(JsonGenerator jsonGen, Map<AvailableService.Service, JSONAnswer.IndexingDate> stats)
    {
        // The status is OK as soon as one service has no error and at least one vault date; an
        // empty map, for example one with no accepted hits, yields WARNING.
        boolean ok = false;
        for(Map.Entry<AvailableService.Service, JSONAnswer.IndexingDate> entry : stats.entrySet()) {
            JSONAnswer.IndexingDate indexingDate = entry.getValue();
            if (indexingDate.error == null && !indexingDate.date.isEmpty()) {
                ok = true;
                break;
            }
        }

        if (ok) {
            jsonGen.write("status", "OK");
        } else {
            jsonGen.write("status", "WARNING");
        }

    }
}
