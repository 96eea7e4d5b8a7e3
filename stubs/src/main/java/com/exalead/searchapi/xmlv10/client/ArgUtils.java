// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.Locale;
import java.util.Set;

/** Reads boolean request arguments. */
public final class ArgUtils {
    private static final Set<String> TRUE = Set.of("true", "1", "yes", "on");
    private static final Set<String> FALSE = Set.of("false", "0", "no", "off");

    private ArgUtils() {
    }

    public static boolean isTrue(String value) {
        return value != null && TRUE.contains(value.trim().toLowerCase(Locale.ROOT));
    }

    public static boolean isFalse(String value) {
        return value != null && FALSE.contains(value.trim().toLowerCase(Locale.ROOT));
    }
}
