/*
 * Reads typed settings out of a Properties object. Each getter trims the stored text and parses it
 * to a boolean, enum, string, int, long or double. It falls back to the caller's default when the
 * key is absent or, for number and enum types, when parsing fails. Parse failures are logged at
 * startup and are not thrown.
 */
package com.lanvebex.cv.config;

import com.lanvebex.cv.Log;

import java.util.Properties;

public class Helper {
	private static final String className = CVServletConfig.class.getSimpleName();

	/**
	 * Left-justifies the key in 50 characters and the value in 10, so startup config lines line up
	 * in columns.
	 */
	static final String formatString = "[CONFIG] %-50s %-10s";

	private final Properties prop;

	public Helper(Properties prop) {
		this.prop = prop;
	}

	/**
	 * A null key yields null, which every caller treats the same as a missing key.
	 */
	private String getTrimValue(String key) {
		if (key == null)
			return null;

		String s = (String) prop.get(key);

		return s == null ? null : s.trim();
	}

	public boolean getOrDefault(String key, boolean defaultValue) {
		String s = getTrimValue(key);
		// Boolean.parseBoolean gives false for any text but "true" (case ignored), so "yes" or "1"
		// yields false rather than the default.
		return s == null ? defaultValue : Boolean.parseBoolean(s);
	}

	public <T extends Enum<T>> T getOrDefault(String key, T defaultValue, Class<T> clazz) {
		// Uses the raw, untrimmed text; Enum.valueOf matches constant names case-sensitively, and
		// an unknown name is caught below.
		final String s = (String) prop.get(key);
		try {
			return s == null ? defaultValue : Enum.valueOf(clazz, s);
		} catch (RuntimeException ex) {
			Log.startup.info("[{}] Error {}", className, s, ex);
			return defaultValue;
		}
	}

	public String getOrDefault(String key, String defaultValue) {
		String s = getTrimValue(key);
		return s == null ? defaultValue : s;
	}

	public int getOrDefault(String key, int defaultValue, int lower, int upper) {
		// Out-of-range values are clamped, not rejected: with default 5, bounds 1..10 and stored
		// "42" the result is 10, while "abc" gives 5.
		return clamp(getOrDefault(key, defaultValue), lower, upper);
	}

	public int getOrDefault(String key, int defaultValue) {
		final String s = getTrimValue(key);
		try {
			return s == null ? defaultValue : Integer.parseInt(s);
		} catch (final NumberFormatException e) {
			Log.startup.info("[{}] Error Invalid number {}", className, s, e);
			return defaultValue;
		}
	}

	public static int clamp(int value, int min, int max) {
		// For example, clamp(-3, 0, 100) is 0 and clamp(250, 0, 100) is 100; if min exceeds max
		// the result is always max.
		return Math.min(Math.max(value, min), max);
	}

	public double getOrDefault(String key, double defaultValue) {
		final String s = getTrimValue(key);
		try {
			return s == null ? defaultValue : Double.parseDouble(s);
		} catch (final NumberFormatException e) {
			Log.startup.info("[{}] Error Invalid number {}", className, s, e);
			return defaultValue;
		}
	}

	public long getOrDefault(String key, long defaultValue) {
		final String s = getTrimValue(key);
		try {
			return s == null ? defaultValue : Long.parseLong(s);
		} catch (final NumberFormatException e) {
			Log.startup.info("[{}] Error Invalid number {}", className, s, e);
			return defaultValue;
		}
	}

}
