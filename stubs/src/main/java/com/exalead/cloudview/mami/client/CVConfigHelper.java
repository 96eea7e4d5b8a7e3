// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.cloudview.mami.client;

import exa.bee.deploy.v10.DeploymentConfig;
import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.Role;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.engine.Engine;

/**
 * The deployment: the management host plus every host a search client was made for; each host runs
 * one slice (Indexing nbSlices 1), build group bg0 (Index), and one search server per search port
 * used on it (SearchServer instance ssN with apiPort, SearchAPI pointing at it).
 */
public class CVConfigHelper {
    private final String host;
    private final Engine engine;

    CVConfigHelper(String host, Engine engine) {
        this.host = host;
        this.engine = engine;
    }

    public DeploymentConfig getDeploymentConfig() {
        Map<String, Host> hosts = new LinkedHashMap<>();
        hosts.put(host, newHost(host));
        int n = 0;
        for (String url : engine.searchUrls()) {
            URI u;
            try {
                u = URI.create(url);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (u.getHost() == null || u.getPort() < 0) continue;
            Host h = hosts.computeIfAbsent(u.getHost(), CVConfigHelper::newHost);
            String instance = "ss" + n++;
            h.getRole().add(new Role("SearchServer", "instance", instance, "apiPort", String.valueOf(u.getPort())));
            h.getRole().add(new Role("SearchAPI", "apiConfig", "sapi0", "searchServerInstance", instance));
        }
        DeploymentConfig config = new DeploymentConfig();
        config.getHost().addAll(hosts.values());
        return config;
    }

    private static Host newHost(String name) {
        Host h = new Host(name);
        h.getRole().add(new Role("Indexing", "nbSlices", "1"));
        h.getRole().add(new Role("Index", "buildGroup", "bg0"));
        return h;
    }
}
