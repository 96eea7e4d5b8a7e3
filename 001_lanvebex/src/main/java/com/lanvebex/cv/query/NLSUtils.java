package com.lanvebex.cv.query;

import com.lanvebex.SNResourceServices.SNResourceServices;
import com.lanvebex.federated_search.Timer;

import java.util.Locale;

import matrix.db.Context;

/**
 * Get NLS value from Context and base key
 */
public class NLSUtils {

  final Context m1Context;
  final Locale locale;
  final Timer timer;

  public NLSUtils(Context mCtx, Locale locale, Timer timer) {
    this.m1Context = mCtx;
    this.locale = locale;
    this.timer = timer;
  }

  /**
   * Get i18nId value using the format provided for cloudviewId, prefix and both default value
   * 
   * @param cloudviewId
   *           (eq. ds6w:what/ds6w:type, ds6w:what/ds6w:assignee, ...)
   * @param i18nApp
   *           (eq. Address_Lifecycle)
   * @param i18nId
   *           (eq. RPE VPLM eTODO, RPE VPLM eTODO Assignee)
   * @param dftValue
   *           default value (eq. VPLM, VPLM eTODO)
   * 
   * @return translated value when available
   */
  public String getNLSValue(String cloudviewId, String i18nId, String i18nApp, String dftValue) {

    timer.start(Timer.Event.NLS);
    String key = i18nId;
    String result = null;

    // For status values, i18nId carries "app.key", e.g. "Address_Lifecycle.Active" is looked up as
    // app Address_Lifecycle, key Active. The split applies only with exactly two parts and when
    // i18nApp is empty or names the same app, ignoring case.
    if ("ds6w:what/ds6w:status".equals(cloudviewId)) {
      if (i18nId != null && !i18nId.isEmpty()) {
        String[] splitted = i18nId.split("\\.");
        if (splitted.length == 2) {
          if (i18nApp == null || i18nApp.isEmpty() || i18nApp.equalsIgnoreCase(splitted[0])) {
            String app = splitted[0];
            key = splitted[1];
            result = SNResourceServices.getNLSValue(m1Context, cloudviewId, app, key, this.locale);
          }
        }
      }
    }
    // Falls back to i18nApp with key, which is the split key if the status branch ran.
    if (result == null || result.isEmpty())
      result = SNResourceServices.getNLSValue(m1Context, cloudviewId, i18nApp, key, this.locale);

    // A lookup that returns the key itself means no translation, so dftValue is used.
    if (key == null || key.equals(result)) // no i18n key on type
      result = dftValue;
    // Empty text is returned as null.
    result = result.isEmpty() ? null : result;
    timer.stop(Timer.Event.NLS);

    return result;
  }


}
