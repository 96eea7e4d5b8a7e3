// Stand-in for the PLM database client: not the real product. A list of selects.
package matrix.util;

public class SelectList extends StringList {

    public void addElement(String select) {
        add(select);
    }
}
