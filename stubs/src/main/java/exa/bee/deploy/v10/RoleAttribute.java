// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package exa.bee.deploy.v10;

public class RoleAttribute {
    private final String name, value;

    public RoleAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
