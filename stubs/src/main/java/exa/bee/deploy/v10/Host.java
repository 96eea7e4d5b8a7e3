// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package exa.bee.deploy.v10;

import java.util.ArrayList;
import java.util.List;

public class Host {
    private final String hostname;
    private final List<Role> roles = new ArrayList<>();

    public Host(String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public List<Role> getRole() {
        return roles;
    }
}
