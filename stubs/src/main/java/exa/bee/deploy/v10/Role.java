// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package exa.bee.deploy.v10;

import java.util.ArrayList;
import java.util.List;

/** A role a host plays (SearchServer, SearchAPI, Index, Indexing ...) and its attributes. */
public class Role {
    private final String name;
    private final List<RoleAttribute> attributes = new ArrayList<>();

    public Role(String name, String... nameValues) {
        this.name = name;
        for (int i = 0; i + 1 < nameValues.length; i += 2) attributes.add(new RoleAttribute(nameValues[i], nameValues[i + 1]));
    }

    public String getName() {
        return name;
    }

    public RoleAttribute getRoleAttributeByName(String attributeName) {
        for (RoleAttribute a : attributes) if (a.getName().equals(attributeName)) return a;
        return null;
    }
}
