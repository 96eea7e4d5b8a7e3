package com.lanvebex.cv.query.navigate;

import java.util.Objects;

/**
 * One filter criterion a hit matched: the attribute name (role, bo_type...), the value it had and
 * the name of the primitive that recorded it. Compared by value, as NavHit compares its matches.
 */
public class NavMatch {

    public final String attribute;
    public final String value;
    public final String primitive;

    public NavMatch(String attribute, String value, String primitive) {
        this.attribute = attribute;
        this.value = value;
        this.primitive = primitive;
    }

    @Override
    public int hashCode() {
        return Objects.hash(attribute, value, primitive);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        NavMatch other = (NavMatch) obj;
        return Objects.equals(attribute, other.attribute) && Objects.equals(value, other.value)
                && Objects.equals(primitive, other.primitive);
    }
}
