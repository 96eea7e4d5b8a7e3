/*
 * Collects one MultiSearchConnection per usable search server from a deployment configuration,
 * making two passes over each host's roles. The first pass gathers the searchServerInstance values
 * of SearchAPI roles that also declare an apiConfig, and picks up the buildGroup of Index roles.
 * The second pass emits a connection for each SearchServer role whose instance is in that set and
 * that has an apiPort.
 */
package com.lanvebex.cv.cvsearchclient;

import exa.bee.deploy.v10.DeploymentConfig;
import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.Role;
import exa.bee.deploy.v10.RoleAttribute;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class parses a deployment configuration to getSearchAPIRootURLs(config).
 */
public class MultiSearchServer {

    private static final String ROLEATTR_SEARCH_APICONFIG = "apiConfig";
    private static final String ROLEATTR_SEARCH_SSINSTANCE = "searchServerInstance";
    private static final String ROLEATTR_SEARCH_APIPORT = "apiPort";
    private static final String INSTANCE = "instance";
    
    public static List<MultiSearchConnection> getSearchAPIRootURLs(DeploymentConfig config) {
        List<MultiSearchConnection> urls = new ArrayList<>();
        // Declared outside the host loop, so a host without an Index role uses the build group of
        // an earlier host. Until any Index role has been seen, all search servers are skipped.
        String buildGroup = "";
        for (Host host : config.getHost()) {
            Set<String> validSearchRoles = new HashSet<>();
            // First Pass : collect searchapi instance indexes declared on the host
            for (Role role: host.getRole()) {
                if (role.getName().equals("SearchAPI")) {
                    RoleAttribute apiConfig = role.getRoleAttributeByName(ROLEATTR_SEARCH_APICONFIG);
                    RoleAttribute searchServerInstance = role.getRoleAttributeByName(ROLEATTR_SEARCH_SSINSTANCE);
                    if (searchServerInstance != null && apiConfig != null) {
                        // Retrieve searchapiconfig current instance pointed by each role# of searchapi
                        // Skip it if not found
                        validSearchRoles.add(searchServerInstance.getValue());
                    } 
                }
                if (role.getName().equals("Index"))  {
                    // With several Index roles on one host, the last one's buildGroup wins.
                    buildGroup = role.getRoleAttributeByName("buildGroup").getValue();
                }
            }
            // Second pass: retrieve all search ports corresponding to every instance found at first pass 
            for (Role role: host.getRole()) {
                if (role.getName().equals("SearchServer")) {
                    RoleAttribute instanceName = role.getRoleAttributeByName(INSTANCE);
                    RoleAttribute apiPort = role.getRoleAttributeByName(ROLEATTR_SEARCH_APIPORT);
                    if (apiPort != null && instanceName != null && !buildGroup.isEmpty() && validSearchRoles.contains(instanceName.getValue())) {
                        // The apiPort value must be numeric text, or Integer.parseInt throws.
                        urls.add(new MultiSearchConnection(host.getHostname(), Integer.parseInt(apiPort.getValue()), buildGroup));
                    }
                }
            }
        }

        return urls;
    }
}
