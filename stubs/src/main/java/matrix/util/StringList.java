// Stand-in for the PLM database client: not the real product. A list of strings (selects, results).
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

public class StringList extends ArrayList<String> {

    /** A list of these values for constant select lists (not guarded against changes here). */
    public static StringList unmodifiable(String... values) {
        StringList l = new StringList();
        l.addAll(Arrays.asList(values));
        return l;
    }
}
