/*
 * Static helpers that treat a null collection, list or map as empty. They offer emptiness checks,
 * and first and last lookups that return null or a default instead of throwing. They also offer
 * substitutes that return immutable empty collections for null, so loops can run without null
 * checks.
 */
package com.lanvebex.federated_search.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Null-tolerant helpers: a null collection counts as empty. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** Null for a null or empty list. */
    public static <T> T first(List<T> list) {
        return first(list, null);
    }

    public static <T> T first(List<T> list, T defaultValue) {
        // For example, first(List.of(), "x") gives "x", while a list whose first element is null
        // gives null, not the default.
        return isEmpty(list) ? defaultValue : list.get(0);
    }

    /** Null for a null or empty list. */
    public static <T> T last(List<T> list) {
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    public static <T> List<T> nonNullList(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    public static <T> Collection<T> nonNullCollection(Collection<T> c) {
        return c == null ? Collections.emptyList() : c;
    }

    public static <K, V> Map<K, V> nonNullMap(Map<K, V> map) {
        return map == null ? Collections.emptyMap() : map;
    }
}
