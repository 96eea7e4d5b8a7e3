/*
 * Decides per tenant whether volume queries are enabled, from a properties file loaded once from
 * the classpath when the class is initialized. If the file cannot be read, every tenant is
 * enabled; otherwise only tenants listed as keys are enabled.
 */
package com.lanvebex.cv.config;

import com.lanvebex.cv.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VolumeQueryEnableForSomeTenantsConfig {

	private static final String CONFIG_FILENAME = "VolumeQueryEnableForSomeTenants.properties";
	private static final Properties prop;

	private static boolean noPropertyFile = false;

	static {
		prop = new Properties();

		// getResourceAsStream returns null for a missing resource, and prop.load(null) then throws
		// NullPointerException, which lands in the not-found branch.
		try (InputStream input = CVServletConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILENAME);) {
			prop.load(input);
			Log.startup.info("[{}] VolumeQueryEnableForSomeTenantsConfig config file found here: {}",
					VolumeQueryEnableForSomeTenantsConfig.class.getSimpleName(), CONFIG_FILENAME);
		} catch (IOException | NullPointerException ex) {
			Log.startup.info("[{}] VolumeQueryEnableForSomeTenantsConfig config file not found: {}",
					VolumeQueryEnableForSomeTenantsConfig.class.getSimpleName(), CONFIG_FILENAME);
			noPropertyFile = true;
		} finally {
			// The parsed content is dumped only when the file loaded.
			if (!noPropertyFile) {
				StringBuilder sb = new StringBuilder();
				sb.append("Parsed content of the VolumeQueryEnableForSomeTenants property file : \n");
				for (Object o : prop.keySet()) {
					sb.append(o + " : " + prop.get(o) + "\n");
				}
				Log.startup.info(sb.toString());
			}
		}
	}

	public static boolean isVolumeQueryEnableForTenant(String tenantId) {
		if (noPropertyFile) {
			return true;
		}
		// Only the key's presence counts; its value is ignored. A null tenantId makes
		// Properties.containsKey throw NullPointerException.
		return prop.containsKey(tenantId);
	}
}
