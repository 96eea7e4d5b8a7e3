// Stand-in for the maker's resource (NLS and icon) services: not the real product. Reads the
// SNResources properties files of the stubs jar.
package com.lanvebex.SNResourceServices;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;

/**
 * Display values and type icons from the {@code SNResources[_<locale>].properties} resources.
 * NLS keys, most specific first: {@code nls|<attribute>|<app>|<value>}, {@code nls|<attribute>|<value>},
 * {@code nls|<value>}; without one the value itself is returned. Icon keys:
 * {@code icon|<SIZE>|<type>}, the path of the icon under the server's URL; without one, "".
 */
public final class SNResourceServices {
    private static final String BUNDLE = "SNResources";
    private static final ResourceBundle.Control NO_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    public enum SNIconSize {
        SMALL
    }

    private SNResourceServices() {
    }

    public static String getNLSValue(Context context, String attribute, String app, String value, Locale locale) {
        if (value == null) {
            return null;
        }
        ResourceBundle bundle = bundle(locale);
        if (app != null && !app.isEmpty() && bundle.containsKey("nls|" + attribute + "|" + app + "|" + value)) {
            return bundle.getString("nls|" + attribute + "|" + app + "|" + value);
        }
        if (bundle.containsKey("nls|" + attribute + "|" + value)) {
            return bundle.getString("nls|" + attribute + "|" + value);
        }
        return bundle.containsKey("nls|" + value) ? bundle.getString("nls|" + value) : value;
    }

    public static String getTypeIconProperty(Context context, String type, SNIconSize size) {
        String key = "icon|" + size + "|" + type;
        ResourceBundle bundle = bundle(Locale.ROOT);
        return bundle.containsKey(key) ? bundle.getString(key) : "";
    }

    private static ResourceBundle bundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.ROOT : locale, NO_FALLBACK);
    }
}
