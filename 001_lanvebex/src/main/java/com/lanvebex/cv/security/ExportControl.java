/*
 * Builds a search restriction from the settings returned by a list of IPExportControl providers.
 * Every provider is invoked with the Context and their maps are merged. If a provider fails, the
 * error is logged and the remaining providers still run. The merged RestrictedInterfaces and
 * AuthorizedExceptionIds values are split on commas and turned into a query string. When nothing
 * is restricted, null is returned, which means no filter.
 */
package com.lanvebex.cv.security;

import com.lanvebex.cv.Log;
import com.lanvebex.federated_search.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;

public class ExportControl {
  private static Logger logger = Log.logger(ExportControl.class);
  /**
   * Invoked in list order, and putAll lets a later provider overwrite an earlier provider's value
   * for the same key.
   */
  private List<IPExportControl> ipExportControls;

  public ExportControl(List<IPExportControl> ipExportControls) {
    this.ipExportControls = ipExportControls;
  }

  public String buildIPExportQuery(Context context) {
    HashMap<String, String> exportControls = new HashMap<>();
    for (IPExportControl ipExportControl : ipExportControls) {
      // The full stack trace is logged only at trace level. Otherwise just the message is logged
      // as an error.
      try {
        Map<String, String> exportControl = ipExportControl.invoke(context);
        if (exportControl != null) {
          exportControls.putAll(exportControl);
        }
      } catch (MatrixException e) {
        if (logger.isTraceEnabled()) {
          logger.trace("Exception requesting restricted interfaces", e);
        } else {
          logger.error("Exception requesting restricted interfaces: " + e.getMessage());
        }
      } catch (Throwable e) {
        if (logger.isTraceEnabled()) {
          logger.trace("Exception requesting restricted interfaces", e);
        } else {
          logger.error("Exception requesting restricted interfaces: " + e.getMessage());
        }
      }
    }

    // Only this key decides whether any restriction applies. If it is missing or blank, the result
    // is null even when exception ids are present.
    String restrictedInterfacesStr = exportControls.get("RestrictedInterfaces");

    if (StringUtils.isNullOrBlank(restrictedInterfacesStr)) {
      return null;
    }

    // The parts are not trimmed and go into the query as they are.
    String[] restrictedInterfaces = restrictedInterfacesStr.split(",");

    // Fetching Authorized Exceptions
    String authorizedExceptionsStr = exportControls.get("AuthorizedExceptionIds");

    // Stays null when no exceptions are configured, and the overload below then leaves out the
    // exception clause.
    String[] authorizedExceptionIds = null;
    if (!StringUtils.isNullOrBlank(authorizedExceptionsStr)) {
      authorizedExceptionIds = authorizedExceptionsStr.split(",");
    }

    return buildIPExportQuery(restrictedInterfaces, authorizedExceptionIds);
  }

  /**
   * With interfaces A,B and exception X the result is: NOT processaccessclassification:true OR
   * (processaccessclassification:true AND NOT interface:(A BOR B)) OR
   * (processaccessclassification:true AND interface:EXCException AND excexceptionid:(X)).
   */
  public String buildIPExportQuery(String[] restrictedInterfaces, String[] authorizedExceptionIds) {
    if (restrictedInterfaces == null || restrictedInterfaces.length == 0) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("NOT ").append("processaccessclassification").append(":true");

    // Grouping: OR, BOR
    String operator = "";
    sb.append(" OR (").append("processaccessclassification").append(":true AND NOT ").append("interface").append(":(");
    // operator starts empty, so BOR appears only between values.
    for (String restrictedInterface : restrictedInterfaces) {
      sb.append(operator).append(restrictedInterface);
      operator = " BOR ";
    }
    sb.append("))");

    // A null or empty array leaves out the third OR branch.
    if (authorizedExceptionIds != null && authorizedExceptionIds.length > 0) {
      // If Exceptions are authorized: OR with Interfaces = ExceptionID
      operator = "";
      sb.append(" OR (").append("processaccessclassification").append(":true AND ")
        .append("interface").append(":EXCException AND ")
        .append("excexceptionid").append(":(");
      for (String exceptionId : authorizedExceptionIds) {
        sb.append(operator).append(exceptionId);
        operator = " BOR ";
      }
      sb.append("))");
    }
    return sb.toString();
  }
}
