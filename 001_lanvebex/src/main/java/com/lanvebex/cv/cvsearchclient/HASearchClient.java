/*
 * Implements the search client interface over one or more CloudviewState vault connections held in
 * a name-keyed map. getResults and getResultsAsStream wrap the matching client call in a
 * HASearchFunctor and pass it to runQuery or runInputStreamQuery. Both of those stamp the query
 * with the username, output format flea and, in multi-vault mode, an is_multi_vault flag. Stream
 * queries, single-vault setups and expand-like queries are sent to one vault at a time, moving on
 * to the next vault only on ROOT_NOT_FOUND or EXPAND_V1_MULTIVAULT errors. Other multi-vault
 * queries go to every vault with pagination widened to start at 0. Their answers are then merged,
 * sorted and cut back to the requested page through MultiVaultServer into one
 * SearchAnswerForMultiVaultImpl.
 */
package com.lanvebex.cv.cvsearchclient;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.utils.SortQuery;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.exalead.search.v10.Answer;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchParameter;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.w3c.dom.Document;

public class HASearchClient implements SearchClient {
    private static final Logger logger = Log.logger(HASearchClient.class);

    // Constant defining the maximum document that we can support during multiple page request
    private final int MAX_NUMBER_OF_DOCUMENTS=10000;

    /**
     * Passed unchanged to every CloudviewState.runQuery call.
     */
    private final boolean restrictMonoSlice;

    /**
     * Sent both as the username query parameter and as an argument to each CloudviewState.runQuery
     * call.
     */
    private final String cvParamUserName;

    /**
     * Vault states keyed by name; the iteration order of this map decides which vault is tried
     * first and which vault's query goes through QUERY_DUP in runQuery.
     */
    private final Map<String, CloudviewState> cloudviewStateMap;


    /**
     * Wraps a single state under the key Default, so nbOfIndex is 1 and every query goes straight
     * to that state.
     */
    HASearchClient(CloudviewState state, boolean restrictMonoSlice, String cvParamUserName) {
        this.cloudviewStateMap = new HashMap<>();
        this.cloudviewStateMap.put("Default", state);
        this.cvParamUserName = cvParamUserName;
        this.restrictMonoSlice = restrictMonoSlice;
    }

    /**
     * Keeps the caller's map reference rather than copying it, so later changes to that map change
     * which vaults are queried.
     */
    public HASearchClient(Map<String, CloudviewState> cloudviewStateMap, boolean restrictMonoSlice, String cvParamUserName) {
        this.cloudviewStateMap = cloudviewStateMap;
        this.cvParamUserName = cvParamUserName;
        this.restrictMonoSlice = restrictMonoSlice;
    }


    /**
     * Asks vaults in map order until one answers. With one vault, or outside multi-vault mode, the
     * first state's result or exception is returned as is. Otherwise ROOT_NOT_FOUND and
     * EXPAND_V1_MULTIVAULT failures are collected and the next vault is tried, and any other
     * failure is rethrown. If every vault fails, the collected messages become the thrown
     * exception.
     */
    public InputStream runInputStreamQuery(SearchQuery squery, HASearchFunctor<InputStream> func) throws SearchClientException {
        if (squery != null) {
            squery.setParameter("username", cvParamUserName);
            squery.setParameter("of", "flea");
            if ( CVServletConfig.isMultiVault() ) {
                squery.setParameter("is_multi_vault", Boolean.toString(CVServletConfig.isMultiVault()));
            }
        }
        if (this.cloudviewStateMap == null || this.cloudviewStateMap.isEmpty()) {
            throw new SearchClientException("HASearchClient is not initialized -> skip query");
        }
        StringBuilder cvExceptionMsg = new StringBuilder();
        int nbOfIndex = this.cloudviewStateMap.entrySet().size();
        for (Map.Entry entry : this.cloudviewStateMap.entrySet()) {
            // A null state aborts the whole query at once instead of being skipped.
            if (entry.getValue() != null) {
                if (nbOfIndex==1 || !CVServletConfig.isMultiVault()) return ((CloudviewState) entry.getValue()).runQuery(cvParamUserName, restrictMonoSlice, squery, func);
                try {
                    return ((CloudviewState) entry.getValue()).runQuery(cvParamUserName, restrictMonoSlice, squery, func);
                } catch (SearchClientException scExp) {
                    CloudviewException cvExcp = CloudviewException.getSearchClientExceptionType(scExp);
                    CloudviewException.Type type = cvExcp.type;
                    if (type == CloudviewException.Type.ROOT_NOT_FOUND || type == CloudviewException.Type.EXPAND_V1_MULTIVAULT) {
                        cvExceptionMsg.append(scExp.getMessage()).append("\n");
                    } else {
                        throw scExp;
                    }
                }
            } else {
                throw new SearchClientException("HASearchClient is not initialized -> skip query");
            }
        }
        throw new SearchClientException(cvExceptionMsg.toString());
    }

    /**
     * Chooses between single-vault dispatch with failover and fan-out with merge. The query type
     * only comes from SearchQueryExt; a plain SearchQuery leaves every flag false, so with several
     * vaults in multi-vault mode it is fanned out and merged.
     */
    private SearchAnswer runQuery(SearchQuery squery, HASearchFunctor<SearchAnswer> func) throws SearchClientException {

        //Determining the type of the query
        AvailableQueryEnum queryType = null;
        if (squery instanceof SearchQueryExt ) {
            queryType = ((SearchQueryExt) squery).queryType;
        }
        boolean isExpandPaginated = false;
        boolean isMultiExpand = false;
        boolean isNavigate = false;
        // Expand-like types are read from one vault at a time with failover, progressiveexpand_v2
        // additionally never reaches the merge, and navigate is fanned out but never re-paginated.
        // Outside multi-vault mode all flags stay false.
        if (queryType != null && CVServletConfig.isMultiVault()) {
            switch (queryType) {
                case expand:
                case expand3D:
                case zone:
                case wrap:
                case view:
                    isMultiExpand = true;
                    break;
                case multiexpand:
                    isMultiExpand = true;
                    break;
                case progressiveexpand_v2:
                    isExpandPaginated = true;
                    break;
                case navigate:
                    isNavigate = true;
                    break;
                default:
                    break;
            }

        }

        if (squery != null) {
            squery.setParameter("username", cvParamUserName);
            squery.setParameter("of", "flea");
            if (CVServletConfig.isMultiVault()) {
                squery.setParameter("is_multi_vault", Boolean.toString(CVServletConfig.isMultiVault()));
            }
            
        }

        if (this.cloudviewStateMap == null || this.cloudviewStateMap.isEmpty()) {
            throw new SearchClientException("HASearchClient is not initialized -> skip query");
        }

        int nbOfIndex = this.cloudviewStateMap.entrySet().size();

        SearchParameter paginationParam = squery.getParameter("b");
        SearchParameter nbOfDocsToBeRetrievedParam = squery.getParameter("hf");

        int paginationPosition =0;
        int nbDocsToReturn = 0;


        // If Query is launched on several VC AND is not a navigate query
        if (nbOfIndex>1 && CVServletConfig.isMultiVault() && !isNavigate && !isMultiExpand && !isExpandPaginated ) {

            // Each vault must return every hit up to the end of the requested page, because the
            // page can only be cut after merging. For example b=20, hf=10 becomes b=0, hf=30 per
            // vault, and the merged list is later cut to positions 20 to 30.
            if ( (paginationParam != null) && (paginationParam.getValue() != null) ) {
                // Pagination
                paginationPosition = Integer.parseInt(paginationParam.getValue());
                nbDocsToReturn = Integer.parseInt(nbOfDocsToBeRetrievedParam.getValue());

                // A negative start falls back to hf alone; with hf=0 the total is 0 and the
                // rewrite below is skipped.
                int nbOfDocsRetrieved = paginationPosition >= 0 && nbDocsToReturn > 0  ?  paginationPosition  + nbDocsToReturn  : nbDocsToReturn;

                if (nbOfDocsRetrieved >= MAX_NUMBER_OF_DOCUMENTS && nbDocsToReturn > 0) {
                    throw new SearchClientException(" Query ask for too many document ( More than " + MAX_NUMBER_OF_DOCUMENTS + " )-> Skip query");
                } 

                // We pass a start =0 to each server and limit hit size to nbOfDocsRetrieved
                // nbDocsToReturn could be equal to 0, in which case parameters are left unchanged
                if (nbDocsToReturn > 0 ) {
					squery.setParameter("b", "0" ) ;
	                squery.setParameter("hf", nbOfDocsRetrieved + "" );
                } 
            } else if ((nbOfDocsToBeRetrievedParam != null) && (nbOfDocsToBeRetrievedParam.getValue() != null)) {
                // Without b, hf is still remembered, so the merged list is cut to its first hf
                // hits.
                nbDocsToReturn = Integer.parseInt(nbOfDocsToBeRetrievedParam.getValue());
            }
        }


        // Futures added here are already completed, since each vault's call runs synchronously on
        // this thread inside the loop.
        ArrayList<CompletableFuture<SearchAnswer>> futuresSearchAnswerList = new ArrayList<>();

        Timer timer =new Timer("MultiVault");

        StringBuilder cvExceptionMsg = new StringBuilder();
        boolean isFirstQueryOfList = true;
        // The same squery object is mutated and reused for every vault, so edits made for one
        // vault carry over to the following ones.
        for (Map.Entry entry : this.cloudviewStateMap.entrySet()) {
            final Map.Entry finalEntry = entry;
            if (finalEntry.getValue() != null) {

                // The first vault's query goes through QUERY_DUP. Later vaults either get
                // root_query rewritten to root_query_search_in_context_mv in qt for
                // search-in-context types, or go through QUERY_DISTINCT. When distinct handling is
                // ignored, every vault takes the QUERY_DUP path.
                if (!isFirstQueryOfList && !CVServletConfig.isMultiVaultDistinctIgnored()) {
                    if (queryType != null && queryType.isSearchInContext) {
                        // Replace query in "qt" by "root_query_search_in_context_mv"
                        squery.setParameter("qt", squery.getParameter("qt").getValue().replace("#query(root_query)", "#query(root_query_search_in_context_mv)"));
                    } else {
                        MultiVaultServer.QUERY_DISTINCT.saveQuery(squery);
                    }
                } else {
                    isFirstQueryOfList = false;
                    MultiVaultServer.QUERY_DUP.saveQuery(squery);
                }
                // Single-answer path: a successful vault returns immediately, and only
                // ROOT_NOT_FOUND or EXPAND_V1_MULTIVAULT failures are recorded so the loop can try
                // the next vault.
                if (nbOfIndex==1 ||  !CVServletConfig.isMultiVault() || isExpandPaginated || isMultiExpand) {
                    logger.trace("[runQuery] Only one query is launched ");
                    //If we query only one server OR we don't want to search in all server, we can return directly its answer
                    try {
                        return ((CloudviewState) finalEntry.getValue()).runQuery(cvParamUserName, restrictMonoSlice, squery, func);
                    } catch (SearchClientException scExp) {
                        CloudviewException cvExcp = CloudviewException.getSearchClientExceptionType(scExp);
                        CloudviewException.Type type = cvExcp.type;
                        if (type == CloudviewException.Type.ROOT_NOT_FOUND || type == CloudviewException.Type.EXPAND_V1_MULTIVAULT) {
                            cvExceptionMsg.append("On ").append((String) finalEntry.getKey()).append(" : ");
                            cvExceptionMsg.append(scExp.getCause()).append(" : ");
                            cvExceptionMsg.append(scExp.getMessage()).append("\n");
                        } else {
                            throw scExp;
                        }
                    }
                } else {
                    // Query each server and collect its answer for merging
                    timer.start(Timer.Event.MULTIVAULT_QUERY_PROCESS_TIME);

                    // A failing vault is written to cvExceptionMsg and left out of the list
                    // instead of failing the query, so the merge uses whichever vaults answered.
                    CompletableFuture<SearchAnswer> future = new CompletableFuture<SearchAnswer>();
                    try {
                        future.complete(new Callable<SearchAnswer>() {
                            @Override
                            public SearchAnswer call() throws Exception {
                                return ((CloudviewState) finalEntry.getValue()).runQuery(cvParamUserName, restrictMonoSlice, squery, func);
                            }
                        }.call());
                    } catch (Exception e) {
                        cvExceptionMsg.append("On ").append((String) finalEntry.getKey()).append(" : ");
                        cvExceptionMsg.append(e.getMessage()).append("\n");
                        future.completeExceptionally(e);
                        continue;
                    }

                    futuresSearchAnswerList.add(future);
                }
            } else {
                throw new SearchClientException("HASearchClient is not initialized -> skip query");
            }
        }

        // The list is empty here when no vault answered or the single-answer path never succeeded.
        // For progressiveexpand_v2, reaching this point always means every vault failed, since
        // success returns inside the loop.
        if (futuresSearchAnswerList.size() < 1  || isExpandPaginated) {
            throw new SearchClientException(cvExceptionMsg.toString());
        }

        if (cvExceptionMsg.length() > 0) {
            logger.debug("[HASearchClient] Issue found during calls : \n{}", cvExceptionMsg.toString());
        }


        // Waits for all futures and collects their answers in list order, which follows the map's
        // iteration order.
        CompletableFuture<List<SearchAnswer>> cf = CompletableFuture.allOf(futuresSearchAnswerList.toArray(new CompletableFuture[futuresSearchAnswerList.size()]))
                .thenApply(ignored -> futuresSearchAnswerList.stream()
                        .map(future -> future.join())
                        .collect(Collectors.toList())
                );
        List<SearchAnswer> searchAnswers;

        try {
            searchAnswers = cf.get();
        } catch (InterruptedException e) {
            throw new SearchClientException("Exception occured during reception of response :" + e.getMessage());
        } catch (ExecutionException e) {
            throw new SearchClientException("Exception occured during reception of response :" + e.getMessage());
        }


        timer.stop(Timer.Event.MULTIVAULT_QUERY_PROCESS_TIME);
        if (timer.getAccumulativeValueMillis(Timer.Event.MULTIVAULT_QUERY_PROCESS_TIME) > 0) {
            logger.debug( timer.toString(Timer.Event.MULTIVAULT_QUERY_PROCESS_TIME));
        }

        MultiVaultServer multiVaultServer = new MultiVaultServer();
        logger.debug("Start  merging answers via MultiVaultServer");
        logger.debug(searchAnswers.size()+" total response received");

        timer.start(Timer.Event.MULTIVAULT_MERGE_PROCESS);
        // Answers are merged and ordered by the sort parsed from the query. The counts passed to
        // the result are then read from this same MultiVaultServer instance.
        List<Hit> searchAnswerFieldsList = multiVaultServer.mergeAndSortAnswers(searchAnswers, SortQuery.parseMultiSortQuery(squery));

        List<Hit> searchAnswerFieldsListToBeSend;

        // Re-applies the caller's page to the merged list. With b=20 and hf=10, 25 merged hits
        // give positions 20 to 25; with 15 hits the end clamps to 15, which is not past 20, so an
        // empty list is sent.
        if (nbDocsToReturn >0 && !isNavigate ) {
            // basically do searchAnswerFieldsList.sublist(paginationPosition, paginationPosition + nbDocsToReturn)
            if ( paginationPosition < 0 ) paginationPosition = 0;
            int endPosition = (paginationPosition + nbDocsToReturn);
            if ( endPosition > searchAnswerFieldsList.size() ) endPosition = searchAnswerFieldsList.size() ;

            if ( endPosition <= paginationPosition ) {
                searchAnswerFieldsListToBeSend =  new ArrayList<Hit> ();
            } else {
                searchAnswerFieldsListToBeSend = 
                    searchAnswerFieldsList.subList(paginationPosition, endPosition);
            }
        } else {
        	// Navigate queries and queries without a positive hf return every merged hit.
        	searchAnswerFieldsListToBeSend = searchAnswerFieldsList; 
        }


        SearchAnswerForMultiVaultImpl answerForMultiVault = new SearchAnswerForMultiVaultImpl(searchAnswerFieldsListToBeSend,
                multiVaultServer.getNbOfMatches(),
                multiVaultServer.getNbOfHits(),
                multiVaultServer.getCatGroup(),
                multiVaultServer.getInfos(), multiVaultServer.stats);

        timer.stop(Timer.Event.MULTIVAULT_MERGE_PROCESS);

        if (timer.getAccumulativeValueMillis(Timer.Event.MULTIVAULT_MERGE_PROCESS) > 0) {
            logger.debug(timer.toString(Timer.Event.MULTIVAULT_MERGE_PROCESS));
        }

        logger.trace("All answers merged, {} hits found, {} results received, {} results returned", multiVaultServer.getNbOfHits(), searchAnswerFieldsList.size(), searchAnswerFieldsListToBeSend.size());


        return answerForMultiVault;
    }


    @Override
    public SearchAnswer getResults(final SearchQuery squery) throws SearchClientException {
        // Wraps SearchClient.getResults; the vault id the functor receives is not used.
        HASearchFunctor<SearchAnswer> func = new HASearchFunctor<SearchAnswer>() {
            @Override
            public SearchAnswer execute(SearchQuery sq, SearchClient cli, int vaultID) throws SearchClientException {
                return cli.getResults(sq);
            }
        };
        return runQuery(squery, func);
    }

    public Document getResultsAsDocument(SearchQuery squery) throws SearchClientException {
        return null;
    }

    @Deprecated
    public Answer getResultsAsObject(SearchQuery squery) throws SearchClientException {
        return null;
    }

    @Deprecated
    public SearchAnswer getResultsAsSimplifiedObject(SearchQuery squery) throws SearchClientException {
        return null;
    }

    @Override
    public InputStream getResultsAsStream(final SearchQuery squery) throws SearchClientException {
        // Stream answers are not merged, so this goes through runInputStreamQuery and yields a
        // single vault's stream.
        HASearchFunctor<InputStream> func = new HASearchFunctor<InputStream>() {
            @Override
            public InputStream execute(SearchQuery sq, SearchClient cli, int vaultID) throws SearchClientException {
                return cli.getResultsAsStream(sq);
            }
        };
        return runInputStreamQuery(squery, func);
    }

    @Deprecated
    public String getResultsAsString(SearchQuery squery) throws SearchClientException {
        return "";
    }

    public SearchQuery newSearchQuery() {
        return null;
    }

    @Override
    public void close() throws IOException {
    }

    /** Called at context stop by the older servlet.listener.CVServletListener; no shared threads to release. */
    public static void shutdown() {
    }
}
