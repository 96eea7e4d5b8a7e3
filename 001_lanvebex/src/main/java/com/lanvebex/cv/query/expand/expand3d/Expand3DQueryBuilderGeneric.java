package com.lanvebex.cv.query.expand.expand3d;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderUtils;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.Collection;

/**
 * Flea query construction specific to expand3D: adds the optional bounding box
 * and children count hit metas to the generic expand query.
 * @param <T> expand3D query parameter type
 */
public abstract class Expand3DQueryBuilderGeneric<T extends Expand3DQueryParam> extends ExpandQueryBuilderUtils<T> {

    /**
     * Build the whole Flea query
     * @param param servlet global configuration
     * @param security backend for security filtering
     * @param folderBackend backend for folder filters
     * @param accessRuleIds list of access rule ids
     */
    @Override
    public SearchQuery buildExpandQuery(CVServletParam param, Security security, FileBackend folderBackend, Collection<String> accessRuleIds) {
        // The generic query is built first. The 3D hit metas below are only appended to it and do
        // not change the generic parameters.
        final SearchQuery searchQuery = super.buildExpandQuery(param, security, folderBackend, accessRuleIds);
        if (select.withBoundingbox) {
            // Six metas, indices 0 to 5. For example, i = 3 adds "hit_meta.bbox3.expr" =
            // "@bb.bbox3".
            for(int i = 0; i < 6; ++i) {
                searchQuery.addParameter("hit_meta.bbox"+ i + ".expr", "@bb.bbox" + i);
            }
        }
        if (select.withNbChildren) {
            searchQuery.addParameter("hit_meta.nbchildren.expr", "@bb.nbchildren");
        }
        return searchQuery;
    }

    /**
     * Extract from query parameter which optional data is required to be returned
     * @param queryEnum query type
     * @param param query configuration
     * @throws InvalidQueryParameterException bug in configuration
     */
    protected Expand3DQueryBuilderGeneric(AvailableQueryEnum queryEnum, T param) throws InvalidQueryParameterException {
        super(queryEnum, param);
        // These flags are set after super() returns, so the base constructor always sees them at
        // their defaults. They only take effect in buildExpandQuery.
        select.withBoundingbox = eqp.getOption3D().getbbox;
        select.withNbChildren = eqp.getOption3D().nbChildren;
    }

}
