/*
 * Writes the fixed #novolume operator with no arguments, used where no volume constraint applies.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter.volume;

import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class NoFilter implements Node{

    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        out.append("#novolume");
    }
    
}
