// Stand-in for the maker's service registry client: not the real product. Only what the code calls.
package com.lanvebex.registry.client;

import java.util.List;

public class PlatformDTO {
    final String id;
    private final List<ServiceDTO> services;

    PlatformDTO(String id, List<ServiceDTO> services) {
        this.id = id;
        this.services = services;
    }

    public List<ServiceDTO> getServices() {
        return services;
    }
}
