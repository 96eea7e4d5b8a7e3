/*
 * Security post-processing callback for navigation. Accepted object hits and accepted relation
 * hits both go to NavigatePattern.addYesHit with the query's patterns. Rejected and show-only hits
 * are ignored, so only accepted hits ever reach the patterns.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.exalead.searchapi.xmlv10.client.Hit;

public class NavigateProcessor implements SecurityProcessor
{
    protected final CVServletParam cvServletParam;
    protected final NavigateParam queryParam;
    int nbHit = 0;

    NavigateProcessor(CVServletParam cvServletParam, NavigateParam queryParam)
    {
        this.cvServletParam = cvServletParam;
        this.queryParam = queryParam;
    }

    @Override
    public void addYesBoHit(Hit hit)
    {
        NavigatePattern.addYesHit(queryParam.in.patterns, hit);
    }

    @Override
    public void addYesRelHit(Hit hit)
    {
        NavigatePattern.addYesHit(queryParam.in.patterns, hit);
    }

    @Override
    public void addNoBoHit(Hit hit)
    {
    }

    @Override
    public void addNoRelHit(Hit hit)
    {
    }

    @Override
    public void addShowOnlyBoHit(Hit hit)
    {
    }

    @Override
    public void addShowOnlyRelHit(Hit hit)
    {
    }
}
