/*
 * Base for fetch output processors: each hit is counted and handed to a BaseSecurityPostFiltering,
 * and closing logs the count with the security summary. The select list is read from the builder's
 * current fetch, so setFetchQuery must have been called on the builder before a processor is
 * created.
 */
package com.lanvebex.cv.query.fetch.v1;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.security.BaseSecurityPostFiltering;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.List;

public abstract class FetchProcessor implements BaseSecurityPostFiltering.SecurityProcessor, AutoCloseable {

	protected static final String className = FetchProcessor.class.getSimpleName();

	protected final CVServletParam cvServletParam;
	final BaseSecurityPostFiltering security;
	List<FetchQueryParam.Simple.SelectAttr> select;

	int nbHit = 0;

	FetchProcessor(CVServletParam cvServletParam, FetchQueryBuilder fetchQueryBuilder) {
		this.cvServletParam = cvServletParam;
		select = fetchQueryBuilder.getSelect();
		// Passing this gives the post-filter a callback to the processor before any subclass
		// constructor has run.
		security = new BaseSecurityPostFiltering(this, this.cvServletParam);
	}

	public void processHit(final Hit hit) {

		if (Log.logger.isTraceEnabled()) {
			final String phyID = CloudViewUtils.getMeta(hit, "physicalid");
			final String needSecu = CloudViewUtils.getMeta(hit, "needSecu");
			Log.logger.trace("[{}][{}][hit] did {} \t physicalID {} \t needSecu {}", cvServletParam.id, className, hit.getDid(), phyID, needSecu);
		}
		++nbHit;
		// add hit for post processing
		security.addHit(hit);
	}

	@Override
	public void close() {
		Log.logger.debug("[{}][FETCH_END] {}", cvServletParam.id, log());
	}

	protected String log() {
		final StringBuilder sb = new StringBuilder();
		sb.append("NbHit ");
		sb.append(nbHit);
		sb.append('\t');
		sb.append(security.log());
		return sb.toString();
	}

}
