/*
 * Callback that runs one client call against a vault's SearchClient, so HASearchClient reuses one
 * dispatch path for different result types.
 */
package com.lanvebex.cv.cvsearchclient;

import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

public interface HASearchFunctor<T> {
T execute(SearchQuery sq, SearchClient cli, int vaultId) throws SearchClientException;
}
