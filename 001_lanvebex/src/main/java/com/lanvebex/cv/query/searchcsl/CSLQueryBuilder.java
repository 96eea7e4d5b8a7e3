/*
 * Builds the search query for cross-service links. The BO-only and service queries are disabled,
 * so the only query this class adds is one UQL query named cslTypeQuery. That query ORs, over each
 * link type, a match of the type's meta field against a quoted CSL filter for any given URI. Link
 * types A and B with URIs u1 and u2 give (metaA:("f(u1)" OR "f(u2)")) OR (metaB:("f(u1)" OR
 * "f(u2)")).
 */
package com.lanvebex.cv.query.searchcsl;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.search.SearchQueryBuilder;
import com.lanvebex.cv.query.utils.CVQuery;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.federated_search.fcs.Mode;
import com.lanvebex.federated_search.search_utils.query.CSLQueryParamInterface;
import com.lanvebex.misc.CloudViewName;
import com.lanvebex.search.index.helper.CrossServiceLinkNavigation;
import com.matrixone.search.indexing.AvailableService;

import java.util.Iterator;
import java.util.List;

public class CSLQueryBuilder extends SearchQueryBuilder {

    /**
     * Kept with its CSL type so userQuery can read the link types and URIs.
     */
    private final CSLQueryParamInterface param;

    public CSLQueryBuilder(CSLQueryParamInterface param) {
        super(AvailableQueryEnum.searchSpaceCSL, param, null);
        this.param = param;
    }

    @Override
    protected void boOnlyQuery(List<CVQuery> list) {
        // nothing
    }

    @Override
    protected void serviceQuery(List<CVQuery> list, AvailableService.Service service) {
        // nothing
    }

    @Override
    protected void userQuery(List<CVQuery> list) throws InvalidQueryParameterException {

        final StringBuilder query = new StringBuilder();

        // Each iteration emits one parenthesised group. " OR " is added only between groups, so
        // there is no trailing operator.
        for (final Iterator<String> linktypes = this.param.getLinkTypes().iterator(); linktypes.hasNext(); ) {
            final String linktype = linktypes.next();

            query.append("(");
            query.append(CloudViewName.linktypetometa(linktype));
            query.append(":");

            query.append("(");
            // With no URIs, a group becomes (meta:()).
            for (final Iterator<String> uris = this.param.getURIs().iterator(); uris.hasNext(); ) {
                final String uri = uris.next();
                query.append("\"");
                query.append(CrossServiceLinkNavigation.getCSLFilter(
                        CrossServiceLinkNavigation.CSLProperty.CSL_MARKER_URI, uri));
                query.append("\"");

                if (uris.hasNext()) {
                    query.append(" OR ");
                }
            }
            query.append(")");

            query.append(")");

            if (linktypes.hasNext()) {
                query.append(" OR ");
            }
        }

        // Added even when there are no link types, in which case the query text is empty.
        list.add(new SingleQuery("cslTypeQuery", QueryType.UQL, query.toString()));

    }


    @Override
    public Mode getFCSURLMode() {
        // No FCS URL mode is chosen here; CSLQuery passes this null to fetchFCSURLMode.
        return null;
    }

}
