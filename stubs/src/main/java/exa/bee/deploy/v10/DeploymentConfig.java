// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package exa.bee.deploy.v10;

import java.util.ArrayList;
import java.util.List;

public class DeploymentConfig {
    private final List<Host> hosts = new ArrayList<>();

    public List<Host> getHost() {
        return hosts;
    }
}
