/*
 * Runs one fetch end to end. It builds the physicalid query and the meta list from the FetchParam
 * and sends them through CVAccess with the FETCH setup. Every returned hit is fed to a
 * FetchProcessor, which then post-processes them, and the accepted hits are returned.
 */
package com.lanvebex.cv.query.navigate.fetch;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.query.navigate.CVAccess;
import com.lanvebex.cv.query.navigate.SetupQueryParametersEnum;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import java.util.Iterator;
import java.util.List;

public class FetchQuery {
	public static List<FetchHit> run(CVServletParam param, CVAccess cvAccess,
			FetchParam fetchParam) throws SearchClientException, com.lanvebex.federated_search.exceptions.FederatedSearchException {

		FetchProcessor processor = new FetchProcessor(param, fetchParam);

		String query = fetchParam.buildQuery();
		String metaList = fetchParam.buildMetaList();

		Iterator<Hit> searchQueryHitIterator = cvAccess.run(List.of(query), List.of(metaList),
				SetupQueryParametersEnum.FETCH).getHitsIterator();

		while (searchQueryHitIterator.hasNext()) {
			Hit hit = searchQueryHitIterator.next();
			processor.processHit(hit);
		}

		// Called once after all hits have been passed in, so filtering and URL resolution see the
		// whole batch.
		processor.postProcess();

		return processor.getHits();
	}
}
