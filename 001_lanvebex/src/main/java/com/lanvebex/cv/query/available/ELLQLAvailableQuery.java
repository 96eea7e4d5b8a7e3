/*
 * Writes every AvailableQuery constant and its version to the response as concatenated
 * {name=version} groups with no separator, so two constants yield two adjacent braced groups.
 */
package com.lanvebex.cv.query.available;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.query.AvailableQuery;
import com.lanvebex.cv.query.ELLQLQuery;

public class ELLQLAvailableQuery extends ELLQLQuery {
	
	@Override
	public void run(final CVServletParam p) {
		logger.debug("[" + p.id + "][AVAILABLE]");
		
        final StringBuilder sb = new StringBuilder(512);
		
        for (final AvailableQuery query : AvailableQuery.values()) {
            sb.append('{').append(query.toString()).append('=').append(query.getVersion()).append('}');
        }
        
        p.out.print(sb.toString());
	}
	
}
