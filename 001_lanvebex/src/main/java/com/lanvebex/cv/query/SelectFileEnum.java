/*
 * Five file kinds; toString yields the lowercase name, e.g. "thumbnail_2d".
 */
package com.lanvebex.cv.query;

import java.util.Locale;

public enum SelectFileEnum {
  ICON,
  THUMBNAIL_2D,
  CGR,
  THUMBNAIL_3D,
  VISU_SERVICE_PREP;

  @Override public String toString() { return name().toLowerCase(Locale.ROOT); }
}
