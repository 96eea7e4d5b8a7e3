/*
 * At startup without a configuration string, copies the registry's executor, JSON factories,
 * resolvers, loaders, export controls, NLS utilities, icon thumbnails and vocabularies into
 * CVSGenericAPI's static defaults, while shutdown only logs. Instances created earlier keep the
 * host and file resolvers they copied at construction.
 */
package com.lanvebex.cv.query;

import com.lanvebex.cv.CVServletListener;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.Registry;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Listener on CVS Startup/ShutDown launcher 
 *
 */
public class CVSGenericAPIListener implements CVServletListener {

	@Override
	public void onStartup(final Registry registry, final Context context, final String configuration) throws MatrixException {
		// When a configuration string is given, startup changes nothing.
		if (configuration == null) {
			Log.startup.info("CVS Generic API context initialized");
			CVSGenericAPI.setDefaultExecutor(registry.getExecutor());
			CVSGenericAPI.setDefaultJsonFactories(registry.getJsonParserFactory(), registry.getJsonGeneratorFactory());
			CVSGenericAPI.setDefaultHostUrlResolvers(registry.getHostUrlResolvers());
			CVSGenericAPI.setDefaultFacetsConfigurationLoaders(registry.getFacetConfigurationLoaders());
			CVSGenericAPI.setDefaultIPExportControls(registry.getIPExportControls());
			CVSGenericAPI.setDefaultNlsUtils(registry.getNLSUtils());
			CVSGenericAPI.setDefaultFileResolvers(registry.getIconThumbnails());
			CVSGenericAPI.setDefaultVocabularies(registry.getVocabularies());
		}
	}

	@Override
	public void onShutdown(final Registry registry, final Context context, final String configuration) throws MatrixException {
		if (configuration == null) {
			Log.startup.info("CVS Generic API context destroyed");
		}		
	}

}
