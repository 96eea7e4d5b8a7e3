// Stand-in for the PLM database client: not the real product. Selects on relationships of the
// sample world.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

import stubs.plm.PlmWorld;

public class Relationship {

    /** One row per physical id, in the order given (see PlmWorld.selectRelationship for the values). */
    public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] physicalids,
            StringList selects, boolean preserveOrder) throws MatrixException {
        context.checkOpen();
        RelationshipWithSelectList out = new RelationshipWithSelectList();
        for (String id : physicalids) {
            out.add(new RelationshipWithSelect(PlmWorld.selectRelationship(context, id, selects)));
        }
        return out;
    }
}
