/*
 * Adapts NLSUtils to Tag6wValueInterface: slash unescaping goes to IndexingUtils and NLS lookups
 * go to the wrapped NLSUtils, or, when the constructor gets null, to an instance whose lookups all
 * return null.
 */
package com.lanvebex.cv.query;

import com.lanvebex.federated_search.search_utils.Tag6wValueInterface;
import com.matrixone.search.index.impl.IndexingUtils;

/**
* Specialized values of field Tag6wValueInterface for 3DSpace
*
*/
public class Tag6wValue3DSpace implements Tag6wValueInterface {

  static public class EmptyNLSUtils extends NLSUtils {
    public EmptyNLSUtils() {
      super(null, null, null);
    }
    /**
     * Overriding matters because the base method would call start on the null timer passed to
     * super.
     */
    public String getNLSValue(String cloudviewId, String i18nId, String i18nApp, String dftValue) {
      return null;
    }
  }

  final NLSUtils nls;

  public Tag6wValue3DSpace(NLSUtils nlsUtils) {
    if (nlsUtils != null)
      nls = nlsUtils;
    else
      nls = new EmptyNLSUtils();
  }

  public String unescapeValue(String val) {
    return IndexingUtils.unEscapeSlash(val);
  }

  public String getNLSValue(String cloudviewId, String i18nId, String i18nApp, String dftValue) {
    return nls.getNLSValue(cloudviewId, i18nId, i18nApp, dftValue);
  }
}
