/*
 * Gives request handling access to CloudView services, built from one request's parameters plus
 * the data model and crawler configuration, either of which may be null. It builds search clients
 * over the configured connections and adds configuration warnings to last-indexing dates. It also
 * checks whether any connection answers a stats call and derives query timeouts and hit limits
 * from the data model limits. Every method reads only the final fields set in the constructor.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.cvsearchclient.CloudviewState;
import com.lanvebex.cv.cvsearchclient.MultiVaultServer;
import com.lanvebex.cv.exception.ExceptionType;
import com.lanvebex.cv.query.indexing_date.IndexingDateParam;
import com.lanvebex.cv.query.indexing_date.IndexingDateQuery;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.search_utils.ErrorMessage;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.matrixone.search.index.config.Connection;
import com.matrixone.search.index.config.CrawlerConfig;
import com.matrixone.search.index.config.DataModelConfig;
import com.matrixone.search.index.impl.IndexingUtils;
import com.matrixone.search.indexing.AvailableService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;

/**
 * All services CloudView knows about
 *
 */
public class CloudViewServices {

    private static final Logger logger = Log.logger(CloudViewServices.class);

    protected final CVServletParam cvServletParam;

    protected final Timer timer;

    protected final DataModelConfig dataModelCfg;

    protected final CrawlerConfig crawlerConfig;

    CloudViewServices(CVServletParam cvServletParam, DataModelConfig dataModelCfg, CrawlerConfig crawlerConfig){
        // The timer is taken from the request parameters, so work done here is timed with the
        // request's timer.
        timer = cvServletParam.timer;
        this.cvServletParam = cvServletParam;
        this.dataModelCfg = dataModelCfg;
        this.crawlerConfig = crawlerConfig;
    }

    /**
     * In multi-vault mode a fresh CloudviewState is built for every vault group on each call, and
     * the first state creates a client over all of them. Otherwise, or when no state was built or
     * there is no crawler config, a single state over the default connections is used.
     */
    public SearchClient getSearchClient(boolean shareSession) throws SearchClientException {
    	if(CVServletConfig.isMultiVault() && crawlerConfig != null) {
    		Map<String,List<Connection>> vaultConnections = MultiVaultServer.convertGetDefaultConnection(crawlerConfig.getConnections());
    		Map<String,CloudviewState> cloudviewStates = new HashMap<>();
    		for(Entry<String,List<Connection>> vaultConnectionEntry: vaultConnections.entrySet()) {
    	    	final CloudviewState cloudviewState = CloudviewState.init(cvServletParam.isCloud(), vaultConnectionEntry.getKey(), vaultConnectionEntry.getValue(), CVServletConfig.cvDispatchStrategy());
    	    	if(cloudviewState!=null) {
    	    		cloudviewStates.put(vaultConnectionEntry.getKey(), cloudviewState);
    	    	}
    		}
    		// The loop returns on its first entry and only picks one state when the map is not
    		// empty; which one comes first depends on HashMap order.
    		for(Entry<String,CloudviewState> cloudviewState: cloudviewStates.entrySet()) {
    			return cloudviewState.getValue().newSearchClient(cloudviewStates, shareSession, cvServletParam.getUsername());
    		}
    	}
    	// With no crawler config this state is built over an empty connection list.
    	return CloudviewState.init(cvServletParam.isCloud(), getCloudViewConnections(), CVServletConfig.cvDispatchStrategy())
                .newSearchClient(shareSession, cvServletParam.getUsername());
    } 
    
    protected Map<AvailableService.Service, JSONAnswer.IndexingDate> getLastIndexingDate(IndexingDateParam cvQueryParam)
            throws CloudviewException, SearchClientException, IOException {
        // The dates come from the indexing-date query. Entries for EXPAND_3D and EXPAND then get
        // an error when the crawler options their data needs are off.
        Map<AvailableService.Service, JSONAnswer.IndexingDate> dates =
                IndexingDateQuery.getLastIndexingDate(cvServletParam, cvQueryParam);

        if (crawlerConfig == null) {
        	 // No crawler config
            return dates;
        }

        StringBuilder msg = new StringBuilder();
        for (Map.Entry<AvailableService.Service, JSONAnswer.IndexingDate> service : dates.entrySet()) {
            // The builder is reused, so it is cleared for each service.
            msg.setLength(0);
            switch (service.getKey()) {
                // EXPAND_3D has no break, so it also gets the relationship check of EXPAND; every
                // other service is skipped by continue.
                case EXPAND_3D:
                    if (!this.crawlerConfig.isDoOctree()) {
                        msg.append("Octrees are not computed, ");
                    }
                case EXPAND:
                    if (!this.crawlerConfig.isIndexRelationships()) {
                        msg.append("Relationships are not indexed  ");
                    }
                    break;
                default:
                    continue;
            }

            // Each message part ends with two separator characters, which are cut off. For
            // example, with only octrees off, "Octrees are not computed, " becomes "Octrees are
            // not computed". An empty builder leaves the entry untouched.
            if (msg.length() > 2) {
                msg.setLength(msg.length() - 2);
                service.getValue().error = new ErrorMessage(ExceptionType.CVSERVLET_INDEXING_DATE_ERROR.name(), msg.toString());
            }
        }

        return dates;
    }

    /*
     * dataModelCfg is loaded from config.xml
     * if it does not exist, it returns null
     */
    public String getDs6wPredicateConfigType(String predicate){
        if (dataModelCfg == null){
        	logger.trace("Failed to retrieve the DataModelConfig");
            return null;
        }else{
            // Any exception from the lookup is traced and turned into null, just like a missing
            // config, so callers cannot tell the two cases apart.
            try{
                return dataModelCfg.getDs6wPredicateConfigType(predicate);
            }catch(Exception ex){
                logger.trace("Failed to retrieve the Predicate Config, {}", ex.getMessage());
                return null;
            }
        }
    }

    public List<Connection> getCloudViewConnections() {
        if (crawlerConfig==null){
            return Collections.emptyList();
        }else{
            return crawlerConfig.getDefaultConnections();
        }
    }


    /**
     * Returns true as soon as one connection's stats page contains "uptime". Failures of single
     * connections are ignored and the next one is tried; false means none answered that way or
     * there are no connections.
     */
    public boolean getCloudViewStatus() {
        try {
            List<Connection> connlist = getCloudViewConnections();

            for (Connection conn : connlist) {
                String baseUrl = conn.getBaseUrl();
                String url = baseUrl + "/search-api/stats";
                try {
                    String response = IndexingUtils.httpGet(url);
                    boolean upState = response.indexOf("uptime") >= 0;
                    if (upState) {
                        return true;
                    }
                } catch (Exception ex) { /* ignore */ }
            }
            return false;
        }catch(Exception ex){
            logger.warn("Unable to get CloudView status",ex);
        }
        return false;
    }

    /**
     * A negative value means unset, and when only one of the two is given the other is scaled by
     * the configured ratio. Example: queryMS 2000 with a max query of 5000 ms and a max total of
     * 10000 ms gives totalMS 4000. A given value of zero is not used for scaling. Null is returned
     * if either value stays negative, including when no config is loaded.
     */
    public int[] getQueryTimeouts(int queryMS, int totalMS){
        if( (dataModelCfg != null)&&(totalMS<0)&&(queryMS>0) ) {
            totalMS = (int) (queryMS * ((double) dataModelCfg.getMaxTotalTimeMS() / dataModelCfg.getMaxQueryTimeMS()));
        }
        if( (dataModelCfg != null)&&(queryMS<0)&&(totalMS>0) ) {
            queryMS = (int) (totalMS * ((double) dataModelCfg.getMaxQueryTimeMS() / dataModelCfg.getMaxTotalTimeMS()));
        }
        if( (totalMS<0)||(queryMS<0) ) {
            return null;
        }else{
            return new int[]{queryMS,totalMS};
        }
    }

    /* returns the parameter value, or -1 when it is negative or no data model config is loaded */
    public int getMaxHitsPerSlice(int maxHitsPerSlice){
        // The config is only checked for presence here; the value returned comes from the
        // argument, not from the data model.
        if (dataModelCfg == null) {
            logger.info("Config.xml - no max hits per slice found in data model");
            return -1;
        }
        if(maxHitsPerSlice<0){
            return -1;
        }else{
            return maxHitsPerSlice;
        }
    }


}
