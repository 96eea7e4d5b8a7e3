package com.lanvebex.cv.query.indexing_date;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.utils.BuildQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewName;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.index.helper.StructureGraph;
import com.matrixone.search.indexing.AvailableService;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This {@code IndexingDateProcessor} fetches a CloudView hit storing the relevant
 * information to populate a {@link JSONAnswer.IndexingDate}
 */
public class IndexingDateProcessor extends BuildQuery
{

    private static final Logger logger = Log.logger(IndexingDateProcessor.class);

    /**
     * Map storing the indexingDate for Expand and FTS
     */
    private final Map<AvailableService.Service, JSONAnswer.IndexingDate> indexDate;

    /**
     * List of vaults to search for
     */
    private final Collection<String> vaults;

    /**
     * List of services to process
     */
    private final Collection<AvailableService.Service> services;

    /**
     * cloudview label
     */
    private final String label;

    /**
     * Null in probe mode.
     */
    private final String tenant;

    /**
     * Allowed documentType
     */
    private static EnumSet<StructureGraph.DocumentType> allowedTypes = EnumSet.of(
        // content documentType
        StructureGraph.DocumentType.BO,
        // relationship documentType 
        StructureGraph.DocumentType.REL,
        StructureGraph.DocumentType.ACCESSLIST,
        // "Internal" document
        StructureGraph.DocumentType.INTERNAL);

    /**
     * Skips hits whose vault is missing or outside the filter, or whose document type is not
     * allowed. For every requested service it then updates that service's vault-to-date map. The
     * INDEXINGDATE meta is parsed with Long.valueOf, so a missing or non-numeric value throws
     * NumberFormatException.
     */
    public void processHit(Hit hit)
    {
        String vault = CloudViewUtils.getMeta(hit, CloudViewName.BO_VAULT);
        // An empty vault collection means every non-blank vault is accepted.
        if (StringUtils.isNullOrBlank(vault) || (!vaults.isEmpty() && !vaults.contains(vault))) {
            return;
        }
        // keep only allowed document type
        StructureGraph.DocumentType documentType = StructureGraph.DocumentType.getDocumentType(CloudViewUtils.getMeta(hit, "mxobjecttype"));
        if (!allowedTypes.contains(documentType)) {
            return;
        }

        // Get the value from the hit
        Long hitIndexingDate = Long.valueOf(CloudViewUtils.getMeta(hit, CloudViewName.INDEXINGDATE));
        // Update the map, switch case according to the service
        for(AvailableService.Service service : services) {
            // Get the related DateIndexing object related to this service and return the internal 
            // date map (vault:lastIndexingDate)
            Map<String, Long> lastIndexingDate = indexDate.computeIfAbsent(service, f -> new JSONAnswer.IndexingDate()).date;
            // extract also the value related to this vault to perform the comparison
            Long lastDate = lastIndexingDate.get(vault);
            // The entry is created by computeIfAbsent before this switch. Every requested service
            // therefore appears in the result, even one that falls to default with an empty date
            // map.
            switch (service) {
                case FTS:
                    // FTS: Always keep the LATEST date
                    if (lastDate == null || lastDate < hitIndexingDate) {
                        // Example: hits dated 100 then 300 in one vault give FTS 300 and EXPAND
                        // 100.
                        lastIndexingDate.put(vault, hitIndexingDate);
                    }
                    break;
                case EXPAND:
                // EXPAND_3D follows the same oldest-date rule as EXPAND.
                case EXPAND_3D:
                    // EXPAND: Always keep the OLDEST date
                    if (lastDate == null || lastDate > hitIndexingDate) {
                        lastIndexingDate.put(vault, hitIndexingDate);
                    }
                    break;
                default:
                    // by default we do nothing for other service 
                    logger.debug("Invalid service {}", service);
            }
        }
    }


    /**
     * The collections are taken by reference from the param. The label becomes e.g.
     * "indexDate_<labelID>".
     */
    IndexingDateProcessor(IndexingDateParam indexingParam, String labelPrefix, String tenant) 
    {
        this.vaults =  indexingParam.getVault();
        this.services = indexingParam.getService();
        // HashMap gives no order, so the services are written in no particular order.
        this.indexDate = new HashMap<>();
        this.label = indexingParam.getLabel() + '_' + labelPrefix;
        this.tenant = tenant;
    }

    public Map<AvailableService.Service, JSONAnswer.IndexingDate> getLastIndexingDate()
    {
        return indexDate;
    }

    /**
     * Both sub-queries are combined inside one "#and(...)". The opening and closing must bracket
     * both addQueryHelper calls, which receive the builder.
     */
    public SearchQuery getSearchQuery()
    {
        SearchQuery searchQuery = new SearchQuery(label);
        // The INTERNAL_DATE query is always used. The requested services only change how hits are
        // aggregated in processHit.
        String queryString = getUQLQueryForService(AvailableService.Service.INTERNAL_DATE);
        StringBuilder queryBuilder = new StringBuilder(1024);
        queryBuilder.append("#and(");

        // 1 adding indexingDate's query
        SingleQuery indexingDateQuery = new SingleQuery("internal_date_query", QueryType.UQL, queryString);
        addQueryHelper(searchQuery, indexingDateQuery, queryBuilder);

        // 2 adding tenant's query
        SingleQuery tenantQueryHelper = (SingleQuery) buildTenantQueryHelper(searchQuery, tenant);
        addQueryHelper(searchQuery, tenantQueryHelper, queryBuilder);

        queryBuilder.append(")");

        StringBuilder keepMetas = new StringBuilder();
        // These must be the three metas read in processHit. Dropping one leaves getMeta there
        // without a value.
        keepMetas.append(CloudViewName.INDEXINGDATE)
                .append(',')
                .append(CloudViewName.BO_VAULT)
                .append(',')
                .append("mxobjecttype");
        searchQuery.setParameter("qt", queryBuilder.toString());
        searchQuery.setParameter("use_logic_facets", "no");
        searchQuery.setParameter("debug", "-ellql");
        searchQuery.setParameter("hf", "-1");
        searchQuery.setParameter("s", "_none_");
        searchQuery.setParameter("use_logic_hit_metas", keepMetas.toString());
        searchQuery.setParameter("allow_unknown_hit_meta", "true");
        return searchQuery;
    }
}
