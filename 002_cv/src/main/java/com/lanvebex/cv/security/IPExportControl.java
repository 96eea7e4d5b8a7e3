/*
 * Contract for fetching export-control data as a string map for a session.
 */
package com.lanvebex.cv.security;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPExportControl {
  Map<String,String> invoke(Context context) throws MatrixException;
}
