// Stand-in for the PLM database client: not the real product. The selected values of one relationship.
package matrix.db;

import java.util.Map;

public class RelationshipWithSelect {
    private final Map<String, String> data;

    RelationshipWithSelect(Map<String, String> data) {
        this.data = data;
    }

    /** The value of a select asked for, else null. */
    public String getSelectData(String select) {
        return data.get(select);
    }
}
