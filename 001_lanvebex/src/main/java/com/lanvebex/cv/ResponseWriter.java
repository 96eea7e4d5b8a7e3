/*
 * Contract for filling an HttpOutputParam from an accepted request's work and a
 * FederatedSearchException about its parameters.
 */
package com.lanvebex.cv;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;

public interface ResponseWriter {
    void execute(HttpOutputParam outputParam, RequestRunner acceptedRequest, FederatedSearchException parameterException);
}
