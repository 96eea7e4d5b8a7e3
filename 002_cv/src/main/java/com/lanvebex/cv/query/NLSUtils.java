package com.lanvebex.cv.query;

import com.exalead.searchapi.xmlv10.client.Hit;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The base implementation hands back attrType unchanged and ignores the hit, fallback and
 * language. It is loaded as a service, so subclasses can replace it.
 */
public class NLSUtils {
  /**
   * Always resolves to null.
   */
  public static NLSUtils EMPTY = new NLSUtils() {
    @Override
    public String getNLSValue(Context context, String key, String attrType, Hit hit, String fallbackValue, String currentLanguage) {
      return null;
    }
  };
  /**
   * Retrieve nls attribute value, defaults to identity if this cannot be resolved.
   */
  public String getNLSValue(Context context, String key, String attrType, Hit hit, String fallbackValue, String currentLanguage) throws MatrixException {
    return attrType;
  }
}
