// Stand-in for the maker's service registry client: not the real product. It asks no registry:
// service URLs come from settings that point at this machine.
package com.lanvebex.registry.client;

import java.util.List;

/**
 * Service URLs by platform and service name, from the system properties
 * {@code stubs.registry.<PLATFORM>.<service>} (one platform) or {@code stubs.registry.<service>}
 * (every platform). A service with neither setting raises a RegistryClientException with
 * {@link RegistryClientException.ErrorCodes#REGISTRY_CLIENT_ERROR}.
 */
public class RegistryClient {
    private static final RegistryClient INSTANCE = new RegistryClient();

    private volatile String url;

    public static RegistryClient getInstance() {
        return INSTANCE;
    }

    /** The registry address the caller configured; the stand-in keeps it but does not call it. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ServicesByPlatform getServicesByPlatformNoAuth(String platform, String service) throws RegistryClientException {
        String found = System.getProperty("stubs.registry." + platform + "." + service,
                System.getProperty("stubs.registry." + service));
        if (found == null || found.isBlank()) {
            throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR,
                    "unknown service " + service + " for platform " + platform);
        }
        return new ServicesByPlatform(List.of(new PlatformDTO(platform, List.of(new ServiceDTO(service, found.trim())))));
    }
}
