package com.lanvebex.cv;

/**
 * Shared constants for the package.
 */
class Helper {

    /** Format used to output the configuration in the log */
    final static String formatString = "[CONFIG] %-50s %-10s";
}
