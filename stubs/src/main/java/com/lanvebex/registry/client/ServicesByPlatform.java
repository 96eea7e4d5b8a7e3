// Stand-in for the maker's service registry client: not the real product. Only what the code calls.
package com.lanvebex.registry.client;

import java.util.List;

public class ServicesByPlatform {
    private final List<PlatformDTO> platforms;

    ServicesByPlatform(List<PlatformDTO> platforms) {
        this.platforms = platforms;
    }

    public List<PlatformDTO> getPlatforms() {
        return platforms;
    }

    public String getServiceUrl(String platform, String service) throws RegistryClientException {
        for (PlatformDTO p : platforms) {
            if (p.id.equalsIgnoreCase(platform)) {
                for (ServiceDTO s : p.getServices()) {
                    if (s.name.equals(service)) {
                        return s.getUrl();
                    }
                }
            }
        }
        throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR,
                "no service " + service + " on platform " + platform);
    }
}
