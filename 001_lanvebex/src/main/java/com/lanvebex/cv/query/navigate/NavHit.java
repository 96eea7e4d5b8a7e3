/*
 * A hit holds an id, a kind (plain, relation or path) and the matches collected so far. newResult
 * turns it into a NavigateResult, and the subclasses override it to build the link result for
 * their kind. Equality and hashing use id, matches and type, so two hits with the same id but
 * different matches are not equal.
 */
package com.lanvebex.cv.query.navigate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Hit put in a primitive evaluation result.
 * These objects are then used to transfer the hit state to the next primitives that intersect these hits.
 */

public class NavHit {

	protected enum HitType { REGULAR, REL, PATH }
	public String id;
	final protected HitType type;
	/**
	 * The list itself can change even though the field is final, and it feeds hashCode, so adding
	 * matches changes the hit's hash.
	 */
	public final List<NavMatch> matches = new ArrayList<>();

	public NavHit(String id) {
		this(id, HitType.REGULAR);
	}
	
	protected NavHit(String id, HitType type) {
		this.id = id;
		this.type = type;
	}
	
	public NavigateResult newResult(NavigateResult parent, boolean wasFetched) {
		return new NavigateResult(this, parent, HitType.REGULAR, wasFetched);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(id, matches, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		NavHit other = (NavHit) obj;
		return Objects.equals(id, other.id) && Objects.equals(matches, other.matches) && Objects.equals(type, other.type);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// For example, a REGULAR hit "a1" with a match of primitive "p", attribute "x" and value
		// "v" prints NavHitREGULAR{a1}[{px,v}], with the primitive and attribute joined directly.
		sb.append("NavHit").append(this.type.name()).append("{").append(id).append("}");
		sb.append("[");
		String sep = "";
		for (NavMatch match: this.matches) {
			sb.append(sep).append("{")
			.append(match.primitive).append(match.attribute)
			.append(",").append(match.value).append("}");
			sep = ",";
		}
		sb.append("]");
		return sb.toString();
	}
}
