// Stand-in for the PLM database client: not the real product. Selects on business objects of the
// sample world.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

import stubs.plm.PlmWorld;

public class BusinessObject {

    /** One row per physical id, in the order given (see PlmWorld.selectObject for the values). */
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] physicalids,
            StringList selects, boolean preserveOrder) throws MatrixException {
        context.checkOpen();
        BusinessObjectWithSelectList out = new BusinessObjectWithSelectList();
        for (String id : physicalids) {
            out.add(new BusinessObjectWithSelect(PlmWorld.selectObject(context, id, selects)));
        }
        return out;
    }
}
