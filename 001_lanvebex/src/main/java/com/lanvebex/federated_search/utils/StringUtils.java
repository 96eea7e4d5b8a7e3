package com.lanvebex.federated_search.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    private static final Pattern SYSTEM_PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrBlank(String s) {
        return s == null || s.isBlank();
    }

    /** "" for null, else the value's text. */
    public static String safeString(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Null parts are written as "null"; a null array gives "". */
    public static String join(String separator, String... parts) {
        return parts == null ? "" : String.join(separator, parts);
    }

    public static String join(String separator, Iterable<? extends CharSequence> parts) {
        return parts == null ? "" : String.join(separator, parts);
    }

    public static String[] toUpperCase(String[] values) {
        String[] ret = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            ret[i] = values[i] == null ? null : values[i].toUpperCase(Locale.ROOT);
        }
        return ret;
    }

    /** Letters and digits from a secure random source. */
    public static String random(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** Replaces each ${name} by the system property name; unset properties are left as written. */
    public static String expandSystemProperties(String s) {
        Matcher m = SYSTEM_PROPERTY.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), m.group())));
        }
        return m.appendTail(sb).toString();
    }

    /**
     * The bucket in [0, buckets) of a key, by jump consistent hashing of its 64-bit FNV-1a hash:
     * a key keeps its bucket when buckets are added, except for the keys that move to a new one.
     */
    public static int consistentHash(String key, int buckets) {
        long h = 0xcbf29ce484222325L;
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        long bucket = -1;
        long next = 0;
        while (next < buckets) {
            bucket = next;
            h = h * 2862933555777941757L + 1;
            next = (long) ((bucket + 1) * ((double) (1L << 31) / (double) ((h >>> 33) + 1)));
        }
        return (int) bucket;
    }
}
