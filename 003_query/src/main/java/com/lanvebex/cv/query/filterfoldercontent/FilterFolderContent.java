/*
 * Runs a filter-folder-content query locally under the filterfolder query kind and returns its
 * typed answer. Each call draws a new request id, opens a log context and a servlet parameter for
 * it, delegates to FilterFolderContentQuery.runLocal and logs the timers afterwards. Unlike the
 * search and fetch runners, it writes no debug dump of the parameter.
 */
package com.lanvebex.cv.query.filterfoldercontent;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.CVSGenericAPI;
import com.lanvebex.cv.query.expand.filter_folder.FilterFolderContentQuery;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentAnswer;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentQueryParam;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import java.io.IOException;

import matrix.db.Context;

import org.slf4j.Logger;

public class FilterFolderContent extends CVSGenericAPI {
	private static final Logger logger = Log.logger(FilterFolderContent.class);

	public FilterFolderContent(final Context ctx) throws FederatedSearchException {
		super(AvailableQueryEnum.filterfolder, ctx);
	}

	public FilterFolderContentAnswer run(final FilterFolderContentQueryParam param)
			throws FederatedSearchException, IOException {
		final long requestId = CVServletParam.request_id.getAndIncrement();
		try (com.lanvebex.federated_search.utils.Log.Context log = Log.logContext(requestId,
				AvailableQueryEnum.filterfolder, ctx);
			 CVServletParam servletParam = this.makeCVServletParam(this.ctx, requestId)) {
			logger.debug("[JAVA]");
			try {
				return new FilterFolderContentQuery().runLocal(servletParam, param);
			} catch (final SearchClientException e) {
				logger.debug("[JAVA]", e);
				throw new CloudviewException(e.getMessage());
			} finally {
				// Timers are logged in every case, before servletParam is closed.
				Log.logTimers(logger, servletParam.timer, null);
			}
		}
	}
}
