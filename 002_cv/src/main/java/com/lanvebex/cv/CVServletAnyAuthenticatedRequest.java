/*
 * Declares a callback run for each authenticated request, given the service registry, the Matrix
 * context and an HTTP invoker; implementations may throw Matrix, CAS, I/O, registry client or
 * facet-config retrieval failures.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.federated_search.exceptions.CASException;
import com.lanvebex.registry.client.RegistryClientException;

import java.io.IOException;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Service notified through {@link #onAuthenticatedRequest(Registry, Context, HttpInvoker)}
 * when an authenticated request is received.
 */
public interface CVServletAnyAuthenticatedRequest {

	void onAuthenticatedRequest(Registry registry, Context matrixContext, HttpInvoker service) throws MatrixException, CASException, IOException, RegistryClientException, IFacetsConfigurationLoader.FacetConfigNotRetrievedException;
}
