// Stand-in for the PLM database client: not the real product. Walks the rows of an object select.
package matrix.db;

import java.util.Iterator;

public class BusinessObjectWithSelectItr {
    private final Iterator<BusinessObjectWithSelect> it;
    private BusinessObjectWithSelect current;

    public BusinessObjectWithSelectItr(BusinessObjectWithSelectList list) {
        it = list.iterator();
    }

    public boolean next() {
        current = it.hasNext() ? it.next() : null;
        return current != null;
    }

    public BusinessObjectWithSelect obj() {
        return current;
    }
}
