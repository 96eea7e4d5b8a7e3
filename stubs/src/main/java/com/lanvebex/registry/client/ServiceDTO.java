// Stand-in for the maker's service registry client: not the real product. Only what the code calls.
package com.lanvebex.registry.client;

public class ServiceDTO {
    final String name;
    private final String url;

    ServiceDTO(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
