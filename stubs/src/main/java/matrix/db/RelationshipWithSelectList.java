// Stand-in for the PLM database client: not the real product. Rows of a relationship select.
package matrix.db;

public class RelationshipWithSelectList extends matrix.util.List<RelationshipWithSelect> {
}
