// Stand-in for the PLM database client: not the real product. The list type of database results.
package matrix.util;

import java.util.ArrayList;

public class List<T> extends ArrayList<T> {
}
