package com.lanvebex.federated_search.utils;

import java.util.Locale;

/**
 * The file kinds a query can ask for. Like cv.query.SelectFileEnum, with the navigation
 * representation that falls back to the 3D thumbnail or the CGR.
 */
public enum SelectFileEnum {
    ICON,
    THUMBNAIL_2D,
    CGR,
    THUMBNAIL_3D,
    VISU_SERVICE_PREP,
    NAVREP_IF_UPTODATE_ELSE_CGR;

    /** The file type name: THUMBNAIL_2D gives "thumbnail_2d". */
    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
