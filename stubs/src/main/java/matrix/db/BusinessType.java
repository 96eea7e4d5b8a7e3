// Stand-in for the PLM database client: not the real product. A type of the sample world's type
// tree (the "types" section).
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

import stubs.plm.PlmWorld;

public class BusinessType {
    private final String name;

    public BusinessType(String name, String vault) {
        this.name = name;
    }

    /** The ancestors, nearest first; empty for a root or unknown type. */
    public StringList getParents(Context context) throws MatrixException {
        context.checkOpen();
        StringList out = new StringList();
        out.addAll(PlmWorld.parents(name));
        return out;
    }
}
