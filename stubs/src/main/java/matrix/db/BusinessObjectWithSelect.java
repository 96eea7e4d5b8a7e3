// Stand-in for the PLM database client: not the real product. The selected values of one object.
package matrix.db;

import java.util.Map;

public class BusinessObjectWithSelect {
    private final Map<String, String> data;

    BusinessObjectWithSelect(Map<String, String> data) {
        this.data = data;
    }

    /** The value of a select asked for, else null. */
    public String getSelectData(String select) {
        return data.get(select);
    }
}
