// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.cloudview.mami.client;

import java.net.URI;

import stubs.engine.Engine;

public final class MAMIClientFactory {
    private MAMIClientFactory() {
    }

    /** A management client of the in-memory engine; the URL must be an http(s) URL with a host. */
    public static MAMIClient build(String url, int timeoutMs) throws ManagerException {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new ManagerException("Invalid management URL " + url);
        }
        if (uri.getHost() == null || uri.getScheme() == null || !uri.getScheme().startsWith("http")) {
            throw new ManagerException("Invalid management URL " + url);
        }
        return new MAMIClient(uri.getHost(), Engine.get());
    }
}
