/*
 * Holds public, initially empty maps of string warnings, integer stats and per-pattern string
 * lists, plus CST, a nested holder of key names and two status values.
 */
package com.lanvebex.cv.query.navigate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Structure to host QTS Navigate information (warnings)
 *
 */
public class NavigateInformation {

  public Map<String, String> warnings = new HashMap<String, String>();

  public Map<String, Integer> stats = new HashMap();

  public Map<String, List<String>> patternNextStarts = new HashMap<>();


  public static final class CST {
    public static final String INFOS = "infos";

    public static final String STATUS = "status";
    /**
     * STATUS_OK and STATUS_OK_W are the two status values; the second differs only by the warnings
     * suffix.
     */
    public static final String STATUS_OK = "OK";

    public static final String STATUS_OK_W = "OK_WITH_WARNINGS";

    public static final String WARNINGS = "warnings";
    public static final String CYCLE = "cycle";
    public static final String PATTERNS = "patterns";
    public static final String VERSION = "version";

    public static final String STATS = "stats";
    public static final String CVCALLS = "CVcalls";
  }
}
