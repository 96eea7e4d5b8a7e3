// Stand-in for the PLM database client: not the real product. Walks the rows of a relationship select.
package matrix.db;

import java.util.Iterator;

public class RelationshipWithSelectItr {
    private final Iterator<RelationshipWithSelect> it;
    private RelationshipWithSelect current;

    public RelationshipWithSelectItr(RelationshipWithSelectList list) {
        it = list.iterator();
    }

    public boolean next() {
        current = it.hasNext() ? it.next() : null;
        return current != null;
    }

    public RelationshipWithSelect obj() {
        return current;
    }
}
