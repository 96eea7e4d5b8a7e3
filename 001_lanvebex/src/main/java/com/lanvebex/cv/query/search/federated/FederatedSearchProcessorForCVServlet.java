package com.lanvebex.cv.query.search.federated;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.federated_search.AttrName2CVName;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;

public class FederatedSearchProcessorForCVServlet extends FederatedSearchProcessor
{
    public FederatedSearchProcessorForCVServlet(final CVServletParam cvServletParam, final SearchQueryBuilderLight sqb)
    {
        super(cvServletParam, sqb);
    }

    /**
     * Deleted hits leave no DELETE marker here, so they do not count in nresults.
     */
    @Override
    public void addNo()
    {
        // Deleted hits are not added to the answer
    }

    /**
     * No sort key is written for this servlet's hits.
     */
    @Override
    protected void addSort(AttrName2CVName order, Hit hit, JSONHit o)
    {
        // Do nothing
    }

    /**
     * Sets the <nresults> infos field from the number of hits in the answer.
     */
    @Override
    public void postProcessAnswer(SearchAnswer answer) throws CVServletException {
        super.postProcessAnswer(answer);
        // Counted again after the whole parent post-processing, including the thumbnail step that
        // runs after the parent sets it.
        this.jsonAnswer.infos.nresults = this.jsonAnswer.getNbHit();
    }
}
