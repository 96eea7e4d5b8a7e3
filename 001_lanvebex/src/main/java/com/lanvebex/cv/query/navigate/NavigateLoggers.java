/*
 * Shared SLF4J loggers for the navigate code, each obtained through Log.logger for one class so
 * that output is grouped under that class.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.Log;

import org.slf4j.Logger;

public class NavigateLoggers {
	
	public static final Logger CV_ACCESS = Log.logger(CVAccess.class);
	public static final Logger PATTERN = Log.logger(NavigatePattern.class);
	public static final Logger PRIMITIVE_SR = Log.logger(NavigatePrimitiveSR.class);
	public static final Logger QUERY = Log.logger(NavigateQuery.class);
}
