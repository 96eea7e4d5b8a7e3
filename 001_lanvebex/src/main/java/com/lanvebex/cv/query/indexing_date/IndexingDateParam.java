package com.lanvebex.cv.query.indexing_date;

import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.lanvebex.federated_search.utils.StringUtils;
import com.matrixone.search.indexing.AvailableService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class specifies the {@link AvailableService}, the vault as well as the label used
 * in the current search.
 *
 */
public class IndexingDateParam
{
    /**
     * Default label, kept whenever setLabel gets null or an empty string.
     */
    private String label = "indexDate";

    private boolean probe = false;

    /**
     * Set to true only when select_vault is JSON null; the vault set is then left as it was.
     */
    private boolean fetchVaults = false;

    /**
     * The {@link AvailableService} required.
     */
    private final List<AvailableService.Service> service = new ArrayList<>();

    /**
     * A collection of vaults to restrict the search.
     */
    private final Set<String> vault = new HashSet<>();

    /**
     * Adds an {@link AvailableService} for the search
     * @param service the provided {@link AvailableService}
     *
     */
    public void addService(AvailableService.Service service)
    {
        // Null is ignored. Duplicates are kept because this is a list, not a set.
        if (service != null) {
            this.service.add(service);
        }
    }

    /**
     * Sets the collection of {@link AvailableService} for the search
     * @param service the provided {@link AvailableService}
     *
     */
    public void setService(List<AvailableService.Service> service)
    {
        // A null list leaves the current services unchanged. A non-null list replaces them, and
        // its elements are not null-checked as in addService.
        if (service != null) {
            this.service.clear();
            this.service.addAll(service);
        }
    }

    /**
     * Gets the collection of {@link AvailableService} for the search
     * @return the collection of {@link AvailableService}
     */
    public List<AvailableService.Service> getService()
    {
        // Returns the live list, not a copy. IndexingDateProcessor keeps this reference.
        return service;
    }

    /**
     * Add a new vault for the search
     * @param vault the provided vault
     */
    public void addVault(String vault)
    {
        // Null or blank vaults are dropped, and the set removes duplicates.
        if (!StringUtils.isNullOrBlank(vault)) {
            this.vault.add(vault);
        }
    }

    /**
     * Set a collection of vaults for the search
     * @param vault the provided collections of vaults
     */
    public void setVault(List<String> vault)
    {
        // A null list leaves the current vaults unchanged. An empty list clears them, which means
        // no vault filter.
        if (vault != null) {
            this.vault.clear();
            for(String v : vault) {
                addVault(v);
            }
        }
    }

    /**
     * Get the collection of vault for the search
     * @return the collection of vaults
     */
    public Collection<String> getVault()
    {
        // Returns the live set. When it is empty, IndexingDateProcessor accepts hits from every
        // vault.
        return vault;
    }

    /**
     * Sets a label for the current indexing_date query
     * @param label the query label
     */
    public void setLabel(String label)
    {
        if (label != null && !label.isEmpty()){
            this.label = label;
        }
    }

    /**
     * Get the current indexing_date query's label
     * @return the current query label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Sets a probe's flag for the current indexing_date query
     *
     * @param probe when true indexing_date is used as probe
     */
    public void setProbe(boolean probe)
    {
        this.probe = probe;
    }

    /**
     * Get the current indexing_date probe flag
     *
     * @return the current probe value
     */
    public boolean getProbe()
    {
        return probe;
    }


    /**
     * Sets a flag to indicate that all the vaults must be fetched.
     * It is set when select_vault is null
     * @param fetchVaults when true all the available vaults are fetched
     *
     */
    public void setFetchVaults(boolean fetchVaults)
    {
        this.fetchVaults = fetchVaults;
    }

    /**
     * Get the current "fetch vaults" flag
     *
     * @return the current "fetch vaults" flag
     */
    public boolean getFetchVaults()
    {
        return fetchVaults;
    }

    /**
     * Checks the consistency of the current {@code IndexingDateParam}
     * <li> {@code service} is not empty
     * @throws InvalidQueryException if {@code service} is empty
     */
    public void check() throws InvalidQueryException
    {
        // Only the services are required; an empty vault set is valid.
        if (CollectionUtils.isEmpty(service)) {
            throw new InvalidQueryException("select_service is empty");
        }
    }

}
