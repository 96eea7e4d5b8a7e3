/*
 * Fetch processor for the CV servlet that disables addNo and, once the parent has processed an
 * answer, sets nresults to the hit count.
 */
package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.search.federated.SearchQueryBuilderLight;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;

public class FetchProcessorForCVServlet extends FetchProcessor {

    public FetchProcessorForCVServlet(CVServletParam servlet, SearchQueryBuilderLight queryBuilder) {
        super(servlet, queryBuilder);
    }

    @Override
    public void addNo() {
    }

    @Override
    public void postProcessAnswer(SearchAnswer answer) throws CVServletException {
        super.postProcessAnswer(answer);
        // Read after the super call, so getNbHit sees the answer as the parent's processing left
        // it.
        jsonAnswer.infos.nresults = jsonAnswer.getNbHit();
    }
}
