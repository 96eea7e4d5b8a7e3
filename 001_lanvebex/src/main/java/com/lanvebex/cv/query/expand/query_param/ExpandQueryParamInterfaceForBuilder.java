package com.lanvebex.cv.query.expand.query_param;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandMiscParam;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandSelectParam;
import com.lanvebex.federated_search.NameMapping;

/**
 * Read-only view of an expand query as handed to a builder. Both mapping and check may throw
 * InvalidQueryParameterException.
 */
public interface ExpandQueryParamInterfaceForBuilder {

    public String getQueryType();

    /**
     * Apply Name Mapping to all known queries
     *
     * @param mapping
     * @throws InvalidQueryParameterException
     */
    public void mapping(final NameMapping.QueryMappingProcessor mapping)
            throws InvalidQueryParameterException;

    /**
     * Check provided parameters
     *
     * @param id
     * @throws InvalidQueryParameterException
     */
    public void check(final long id) throws InvalidQueryParameterException;

    /**
     * Access the "select" part of the query
     */
    public ExpandSelectParam getSelect();

    /**
     * Access the "misc" part of the query
     */
    public ExpandMiscParam getMisc();

    /**
     * Get the label
     */
    public String getLabel();

    /**
     * True only for a positive path count. A value of zero or below counts as unset.
     */
    public default boolean isMaxCountPath() {
        return getMaxCountPath() > 0;
    }

    public Long getMaxCountPath();

    public Long getMaxOutputPath();

    public boolean isFCSUrlsWarningsEnabled();
}
