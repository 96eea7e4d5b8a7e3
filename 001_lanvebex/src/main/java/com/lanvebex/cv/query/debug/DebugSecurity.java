/*
 * Debug entry point that checks security for the query servlet. Nothing is parsed up front:
 * fromParameters and fromJSON return null, and run reads the raw input parameters. run gets a
 * search client, either one built from sapiURL and sapiPort when they match a configured
 * connection, or else the default one. It then dispatches on op to CheckAccessList or to
 * CheckPhysicalidSecurity.
 */
package com.lanvebex.cv.query.debug;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.exception.HASearchClientException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.exalead.searchapi.xmlv10.client.SearchAPIVersion;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchClientFactory;
import com.matrixone.search.index.config.Connection;

import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;

public final class DebugSecurity extends ELLQLQuery<Void> {

	private static final Logger logger = Log.logger(DebugSecurity.class);

	public DebugSecurity() {
		super(AvailableQueryEnum.debug);
	}
	
	@Override
	public Void fromParameters(long reqId, Map<String, String[]> parameters) {
		return null;
	}

	@Override
	public Void fromJSON(long reqId, JsonParser parser) {
		return null;
	}

	private static SearchClient getSearchClient(CVServletParam params) throws HASearchClientException, MatrixException, MalformedURLException {
		String[] sapiURLs = params.getInputParam("sapiURL");
		String[] sapiPorts = params.getInputParam("sapiPort");

		boolean status = true;
		if ((sapiURLs == null) || (sapiURLs.length != 1)) {
			logger.info("Invalid sapiURL");
			status = false;
		}
		if ((sapiPorts == null) || (sapiPorts.length != 1)) {
			logger.info("Invalid sapiPort");
			status = false;
		}
		if (status) {
			// Only a search server of the configured connections is called.
			for (Connection connection : ((MatrixServices) params.services()).getCloudViewConnections()) {
				if (sapiURLs[0].replaceFirst("^[a-z]+://", "").equals(connection.getHost()) && sapiPorts[0].equals(String.valueOf(connection.getSearchPort()))) {
					return SearchClientFactory.createSearchClient(sapiURLs[0] + ":" + sapiPorts[0] + "/search-api/search", SearchAPIVersion.V6R2015X);
				}
			}
			logger.info("Invalid sapiURL");
		}

		SearchClient searchClient;
		try {
			searchClient = params.getSearchClient(false);
		} catch (Exception e) { //NOSONAR
			logger.info("Can't get the default search client", e);
			searchClient = null;
		}

		return searchClient;
	}

	@Override
	public void run(CVServletParam params, Void parsedParam, HttpOutputParam output)
			throws IOException, SearchClientException, FederatedSearchException, MatrixException {

		// try-with-resources closes the client after either operation. A null resource is allowed
		// here and is simply not closed.
		try (SearchClient searchClient = getSearchClient(params)) {
			if (searchClient == null) {
				logger.info("No search client available");
				return;
			}

			// A missing or empty op returns silently, and an unknown op falls through the empty
			// default.
			String[] opValues = params.getInputParam("op");
			if (!((opValues != null) && (opValues.length > 0))) {
				return;
			}

			switch (opValues[0]) {
			case "checkAccessList":
				new CheckAccessList(params, searchClient).run();
				break;
			case "checkPhysicalid":
				// checkPhysicalid needs exactly one physicalid value. The kernel context comes
				// from MatrixServices.
				String[] physicalIds = params.getInputParam("physicalid");
				boolean status = true;
				if ((physicalIds == null) || (physicalIds.length != 1)) {
					logger.info("Invalid physicalid");
					status = false;
				}
				if (status) {
					Context ctx = ((MatrixServices) params.services()).getM1Context();
					new CheckPhysicalidSecurity(ctx, searchClient, physicalIds[0]).run();
				}
				break;
			default:
			}
		}

	}
}
