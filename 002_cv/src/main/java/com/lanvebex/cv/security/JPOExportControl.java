/*
 * Export-control lookup backed by the `EXCPersonLicenseCheck` program. It checks once whether the
 * program exists, then calls its map method on each invoke, or returns an empty map when the
 * program is absent.
 */
package com.lanvebex.cv.security;

import com.lanvebex.cv.misc.Log;
import com.lanvebex.federated_search.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;

public class JPOExportControl implements IPExportControl {
  private static Logger logger = Log.logger(JPOExportControl.class);

  /**
   * Null means not checked yet. The field is volatile but not locked, so concurrent first calls
   * may each run the query, and the last write is kept.
   */
  private static volatile Boolean EXCPersonLicenseCheck = null;
  private static boolean checkEXCPersonLicenseCheck(Context context) {
    if (EXCPersonLicenseCheck == null) {
      try {
        // Any non-blank output from the list command is taken to mean the program exists.
        EXCPersonLicenseCheck = !StringUtils.isNullOrBlank(
            MQLCommand.exec(context, "list program EXCPersonLicenseCheck"));
      } catch (MatrixException e) {
        logger.info("EXCPersonLicenseCheck isn't available: {}", e.getMessage());
        // A failed check is cached as false, so it is not retried while the class stays loaded.
        EXCPersonLicenseCheck = false;
      }
    }
    return EXCPersonLicenseCheck;
  }
  
  @Override
  public Map<String,String> invoke(Context context) throws MatrixException {
    if (checkEXCPersonLicenseCheck(context)) {
      return (Map<String,String>) JPO.invoke(context, "EXCPersonLicenseCheck",
          null, "getPersonResInterfacesAndExceptionIdsMap", null, HashMap.class);
    } else {
      // The returned empty map is immutable.
      return Collections.emptyMap();
    }
  }
}
