/*
 * Keeps one facet configuration map per tenant, keyed by higher type and filled from a single
 * registered IFacetsConfigurationLoader. Readers go through tenantCache, then initCache, which
 * fills a tenant's cache once under that cache's lock. onAuthenticatedRequest refreshes it on each
 * authenticated request. fillCache reloads only when the loader's UUID differs from the one
 * recorded in updates for that tenant. A fill run before a loader is registered does nothing, yet
 * initCache still marks the cache initialized.
 */
package com.lanvebex.cv.facets;

import com.lanvebex.cv.CVServletAnyAuthenticatedRequest;
import com.lanvebex.cv.HttpInvoker;
import com.lanvebex.cv.Registry;
import com.lanvebex.cv.facets.IFacetsConfigurationLoader.FacetConfigNotRetrievedException;
import com.lanvebex.cv.facets.IFacetsConfigurationLoader.FacetConfigParam;
import com.lanvebex.cv.misc.Log;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.federated_search.exceptions.CASException;
import com.lanvebex.registry.client.RegistryClientException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * A single instance of this class act to load & keep in a cache the optional
 * facets configuration for the current tenant according to the
 * {@link IFacetsConfigurationLoader} registered.
 * 
 * It provides a facet configuration according to the given higherType
 * {@link FacetsConfigurationCache#getFacetConfig(String, Context)}. Automatic
 * cache renewal is supported using the internal object called updates in
 * {@link FacetsConfigurationCache}; the cache update is triggered by
 * {@link #onAuthenticatedRequest(Registry, Context, HttpInvoker)}.
 * 
 *
 */
public class FacetsConfigurationCache implements CVServletAnyAuthenticatedRequest {

	/** Single static instance used to cache the configuration of the facets. */
	static public FacetsConfigurationCache SINGLE_CACHE_INSTANCE = new FacetsConfigurationCache();

	/**
	 * Loader consulted by fillCache; while null, fills return without touching the cache.
	 */
	private IFacetsConfigurationLoader ifcl;

	private static final String className = FacetsConfigurationCache.class
			.getSimpleName();

	private class TenantCache {
		private TenantCache(String tenant) {
			this.tenant = tenant;
		}

		private final String tenant;
		/**
		 * Cleared after the first fill attempt ends, whether it succeeded or threw, so initCache
		 * does not fill again.
		 */
		private boolean init = true;

		/**
		 * fillCache replaces this reference when the loader returns a map; volatile makes the new
		 * reference visible to readers.
		 */
		volatile Map<String, FacetConfigParam> facetsConfig = new HashMap<>();
		

		private FacetConfigParam getFacetConfig(String higherType, Context ctx) {
			return facetsConfig.get(higherType);
		}

	}

	private TenantCache tenantCache(Context ctx) {
		String tenant = MatrixUtils.getTenant(ctx, "__global__");

		// computeIfAbsent gives concurrent first requests for one tenant the same TenantCache, and
		// so the same lock.
		return tenantCaches.computeIfAbsent(tenant, TenantCache::new);
	}

	/**
	 * Last loaded UUID per tenant: if 42 is stored and the loader reports 42, fillCache skips
	 * retrieval.
	 */
	private Map<String, Long> updates = new ConcurrentHashMap<String, Long>();
	private final ConcurrentHashMap<String, TenantCache> tenantCaches = new ConcurrentHashMap<>();

	public void registerIFacetsConfigurationLoaderInCache(IFacetsConfigurationLoader ifcl) {
		// Replacing a different loader is logged; registering the same instance again is silent.
		if (this.ifcl != null && this.ifcl != ifcl) {
			Log.startup.warn("Multiple facet config loaders not supported, will override {}",
					this.ifcl.getClass().getCanonicalName());
		}

		this.ifcl = ifcl;
	}

	public void initCache(Context ctx, TenantCache cache) throws FacetConfigNotRetrievedException {
		// The outer check skips locking once initialized; the inner check stops a second waiting
		// thread from filling again.
		if (cache.init) {
			synchronized (cache) {
				if (cache.init) {
					try {
						fillCache(ctx, cache);
					} finally {
						// Runs even when the fill throws, so a failed load is not retried by
						// initCache.
						cache.init = false;
					}
				}
			}
		}
	}

	public void fillCache(Context ctx, TenantCache cache) throws FacetConfigNotRetrievedException {
		if (ifcl == null)
			return;

		long lastConfigurationUuid = ifcl.getUUIDOfLastFacetsConfiguration(ctx);
		if (updates.containsKey(cache.tenant) && updates.get(cache.tenant).longValue() == lastConfigurationUuid) return;

		// The facets configuration may have changed, this call will update it
		Log.startup.info("[{}][{}] Updating facets configuration cache {} for uuid [{}] (previous uuid [{}])", className, cache.tenant, ifcl.getClass().getCanonicalName(), lastConfigurationUuid, updates.get(cache.tenant));

		final Map<String, FacetConfigParam> facetsConfig = ifcl.retrieveFacetsConfiguration(ctx);

		if (facetsConfig != null)
			cache.facetsConfig = facetsConfig;
		else {
			// A null result empties the current map in place.
			cache.facetsConfig.clear();
		}

		// Recorded only after the map is updated, so a throwing retrieval leaves the old UUID and
		// the next fill tries again.
		updates.put(cache.tenant, lastConfigurationUuid);
	}

	public FacetConfigParam getFacetConfig(String higherType, Context ctx) {
		TenantCache cache = tenantCache(ctx);

		try {
			this.initCache(ctx, cache);
		} catch(FacetConfigNotRetrievedException fcnre) {
			// Retrieval failures are logged, and the lookup falls back to whatever map the cache
			// holds.
			Log.logger.error("[{}][{}] Failed to retrieve facet config !)", className, cache.tenant, fcnre);
		}

		return cache.getFacetConfig(higherType, ctx);
	}

	@Override
	public void onAuthenticatedRequest(Registry registry, Context ctx, HttpInvoker iHttpInvoker) throws MatrixException, CASException, IOException, RegistryClientException, FacetConfigNotRetrievedException {
		TenantCache cache = tenantCache(ctx);

			// Uses the same lock as initCache so a refresh and a first fill never run together;
			// failures propagate to the caller.
			synchronized (cache) {
				fillCache(ctx, cache);
			}

			cache.init = false;
	}
		

	public Map<String, FacetConfigParam> getAllKnownFacetConfigs(Context ctx) {
		TenantCache cache = tenantCache(ctx);

		try {
			this.initCache(ctx, cache);
		} catch(FacetConfigNotRetrievedException fcnre) {
			Log.logger.error("[{}][{}] Failed to retrieve facet config !)", className, cache.tenant, fcnre);
		}
		
		// Returns the map the cache currently holds.
		return cache.facetsConfig; 
	}

}
