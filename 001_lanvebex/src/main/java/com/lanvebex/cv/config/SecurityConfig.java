/*
 * Holds security settings read from a Helper in the constructor, each with a built-in default, and
 * logs them with logConfig. The static accessors fetch the current configuration through
 * CVServletConfig.load(false) and read fields from its securityConfig instance.
 * show_only_attributes is built from five fixed ds6w attributes, added when
 * enable_show_only_records is true, plus a semicolon-separated custom list. Whether that list is
 * empty is what enableShowOnlyRecords reports. newSecurityOption turns ignore_localfilter into a
 * Security.SecurityOption.
 */
package com.lanvebex.cv.config;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.cv.security.Security;
import com.lanvebex.cv.security.indexed.IndexedSecurityEnum;
import com.lanvebex.cv.security.indexed.IndexedSecurityVersion;

import java.util.ArrayList;
import java.util.List;

public class SecurityConfig {
	/**
	 * The default is null, so a missing or unparsable enable_indexed_security leaves the field
	 * null, and enableIndexedSecurity callers must accept null.
	 */
	private static final IndexedSecurityEnum ENABLE_INDEXED_SECURITY = null;
	private IndexedSecurityEnum enable_indexed_security;

	private static final IndexedSecurityEnum PROGEXPAND_INDEXED_SECURITY = IndexedSecurityEnum.OOTB;
	private IndexedSecurityEnum progexpand_indexed_security;

	private static final IndexedSecurityVersion INDEXED_SECURITY_VERSION = IndexedSecurityVersion.TWO;
	private IndexedSecurityVersion indexed_security_version;

	private static final boolean IGNORE_LOCALFILTER = true;
	private boolean ignore_localfilter;

	private static final boolean ENABLE_EXPORT_CONTROL = true;
	private boolean enable_export_control;

	private static final int HIT_BUFFER_CAPACITY = 32768;
	private int hit_buffer_capacity;

	private static final int PATH_BUFFER_CAPACITY = 131072; // 128KiB
	private int path_buffer_capacity;

	/**
	 * This flag is not stored; it only decides whether the five fixed attributes go into
	 * show_only_attributes.
	 */
	private static final boolean ENABLE_SHOW_ONLY_RECORDS = false;
	private final List<String> show_only_attributes = new ArrayList<>();

	SecurityConfig(final Helper helper) {
		enable_indexed_security = helper.getOrDefault("enable_indexed_security", ENABLE_INDEXED_SECURITY,
				IndexedSecurityEnum.class);
		progexpand_indexed_security = helper.getOrDefault("progexpand_indexed_security", PROGEXPAND_INDEXED_SECURITY,
				IndexedSecurityEnum.class);

		indexed_security_version = helper.getOrDefault("indexed_security_version", INDEXED_SECURITY_VERSION,
				IndexedSecurityVersion.class);
		ignore_localfilter = helper.getOrDefault("ignore_localfilter", IGNORE_LOCALFILTER);
		enable_export_control = helper.getOrDefault("enable_export_control", ENABLE_EXPORT_CONTROL);
		hit_buffer_capacity = helper.getOrDefault("hit_buffer_capacity", HIT_BUFFER_CAPACITY);
		path_buffer_capacity = helper.getOrDefault("path_buffer_capacity", PATH_BUFFER_CAPACITY);

		show_only_attributes.clear();
		// The fixed attributes come before any custom ones, so list order is fixed entries first,
		// then custom entries in file order.
		if (helper.getOrDefault("enable_show_only_records", ENABLE_SHOW_ONLY_RECORDS)) {
			show_only_attributes.add("ds6w:type");
			show_only_attributes.add("ds6w:identifier");
			show_only_attributes.add("ds6wg:revision");
			show_only_attributes.add("ds6wg:minorrevision");
			show_only_attributes.add("ds6wg:name");
		}
		// With the default "", split yields one empty segment, which the isEmpty check skips,
		// leaving the list unchanged.
		final String showOnlyStr = helper.getOrDefault("show_only_attributes", "");
		// Example: "ds6w:a;ds6w:b;" splits into "ds6w:a" and "ds6w:b" (String.split drops the
		// trailing empty part), and each is trimmed and passed through
		// CloudViewName.extractDs6wPredicate.
		for (final String s : showOnlyStr.split(";")) {
			if (!s.isEmpty())
				show_only_attributes.add(CloudViewName.extractDs6wPredicate(s.trim()));
		}
	}

	void logConfig() {
		Log.startup(Helper.formatString, "enable_indexed_security", enable_indexed_security);
		Log.startup(Helper.formatString, "progexpand_indexed_security", progexpand_indexed_security);
		Log.startup(Helper.formatString, "indexed_security_version", indexed_security_version);
		Log.startup(Helper.formatString, "ignore_localfilter", ignore_localfilter);
		Log.startup(Helper.formatString, "enable_export_control", enable_export_control);
		Log.startup(Helper.formatString, "hit_buffer_capacity", hit_buffer_capacity);
		Log.startup(Helper.formatString, "path_buffer_capacity", path_buffer_capacity);

		// Each entry is followed by a semicolon, so an empty list logs an empty value.
		StringBuilder sb = new StringBuilder();
		for (String e : show_only_attributes) {
			sb.append(e).append(';');
		}
		Log.startup(Helper.formatString, "show_only_attributes", sb.toString());
	}

	/**
	 * Each accessor calls CVServletConfig.load(false) on every call, so it reads whichever
	 * configuration that call returns rather than a copy kept here.
	 */
	public static IndexedSecurityEnum enableIndexedSecurity() {
		return CVServletConfig.load(false).securityConfig().enable_indexed_security;
	}

	public static IndexedSecurityVersion indexedSecurityVersion() {
		return CVServletConfig.load(false).securityConfig().indexed_security_version;
	}

	public static IndexedSecurityEnum progExpandIndexedSecurity() {
		return CVServletConfig.load(false).securityConfig().progexpand_indexed_security;
	}

	public static boolean ignoreLocalFilter() {
		return CVServletConfig.load(false).securityConfig().ignore_localfilter;
	}

	public static boolean enableExportControl() {
		return CVServletConfig.load(false).securityConfig().enable_export_control;
	}

	public static boolean enableShowOnlyRecords() {
		// True when the fixed attributes were added or at least one custom attribute was given.
		return !CVServletConfig.load(false).securityConfig().show_only_attributes.isEmpty();
	}

	public static List<String> showOnlyAttributes() {
		// Returns the field itself, so a caller that modifies the list changes the configuration
		// seen by later calls.
		return CVServletConfig.load(false).securityConfig().show_only_attributes;
	}

	public static int hitBufferCapacity() {
		return CVServletConfig.load(false).securityConfig().hit_buffer_capacity;
	}

	public static int pathBufferCapacity() {
		return CVServletConfig.load(false).securityConfig().path_buffer_capacity;
	}

	public static Security.SecurityOption newSecurityOption() {
		// A fresh option is built on each call, and IGNORE_LOCAL_FILTER is the only option this
		// method can set.
		Security.SecurityOption option = new Security.SecurityOption();
		if (ignoreLocalFilter())
			option.setOption(Security.SecurityOptionEnum.IGNORE_LOCAL_FILTER);
		return option;
	}
}
