// Stand-in support: not part of any real product. Settings of the PLM and sign-in stand-ins.
package stubs.plm;

import java.util.Locale;

/** A setting is the system property {@code name} or else the environment variable NAME (dots as '_'). */
public final class Settings {

    private Settings() {
    }

    public static String get(String name, String defaultValue) {
        String v = System.getProperty(name, System.getenv(name.toUpperCase(Locale.ROOT).replace('.', '_')));
        return v == null || v.isBlank() ? defaultValue : v;
    }

    public static int getInt(String name, int defaultValue) {
        return Integer.parseInt(get(name, Integer.toString(defaultValue)));
    }
}
