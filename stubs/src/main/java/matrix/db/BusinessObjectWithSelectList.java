// Stand-in for the PLM database client: not the real product. Rows of an object select.
package matrix.db;

public class BusinessObjectWithSelectList extends matrix.util.List<BusinessObjectWithSelect> {
}
