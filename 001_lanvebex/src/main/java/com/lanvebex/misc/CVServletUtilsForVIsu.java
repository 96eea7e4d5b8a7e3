/*
 * Decides whether a caller may get visualization URLs, and builds them from search hits. Answers
 * come from three time-bounded caches that share one generic Cache: the tenant VIO license and the
 * per-user VIS license (10 minutes each), and the per-tenant visu service URL (30 minutes). The
 * URL is read from the registry and then probed for activation. computeVisuStaticURLOrReturnNull
 * chains the checks in order (file type, license, service URL, hit metas) and returns null at the
 * first step that fails. The caches are static, so every thread in the JVM shares their values,
 * including cached false and null results.
 */
package com.lanvebex.misc;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.derived_object.http.Http;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.licensing.wa.WALicData;
import com.lanvebex.licensing.wa.WALicenser;
import com.lanvebex.registry.client.PlatformDTO;
import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.ServiceDTO;
import com.lanvebex.search.Constants;
import com.lanvebex.visualization.ViscaURLBuilder;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.LicenseUtil;

import org.slf4j.Logger;

public class CVServletUtilsForVIsu {

	private static final Logger logger = Log.logger(CVServletUtilsForVIsu.class);
	

	/*
	 * Visu caches
	 *  - for each tenant, the URL of the service is cached for 30min and the VIO license for 10min
	 *  - for each user (tenant+userID), the VIS license validation is cached for 10min
	 *  - the *_EXPIRATION_MS constants hold these expiration values
	 */
	public static final String VISU_URL_SERVICE_NAME = "3dvisucontentaccess";
	public static final String AVAILABLE_WS_PATH = "/api/v1/activation/";
	
	/**
	 * Expiration delay of the visu service URL (null or not)
	 */
	public static final long CACHE_EXPIRATION_MS = 1000L*60*30;

	/**
	 * Expiration delay of VIO license (negative and positive)
	 */
	public static final long LIC_CACHE_EXPIRATION_MS = 1000L*60*10;
	
	private static final String ACTIVATED = "Activated";

	/**
	 * Holds one cached value and the time it was computed. lastUpdate starts at 0, so the first
	 * read is always older than the expiration and triggers a compute. The String constructor lets
	 * CacheEntry::new serve as the key-to-entry function of computeIfAbsent.
	 */
	private static class CacheEntry<Value> {
		public Value value = null;
		public long lastUpdate = 0;
		@SuppressWarnings("unused")
		private CacheEntry (String s) {}
	}
	
	private static abstract class Cache<Value,  KeyProvider> {
		protected abstract String computeKey(KeyProvider input);
		protected abstract Value computeVal(KeyProvider input);

		final long expiration;
		Cache(long expiration) {
			this.expiration=expiration;
		}
		
		ConcurrentHashMap<String, CacheEntry<Value>> impl = new ConcurrentHashMap<>();
		
		public Value get(KeyProvider input) {
			String key = computeKey(input);
			
			// computeIfAbsent returns one shared entry per key. The synchronized block below
			// therefore serializes recomputation for that key, while other keys proceed in
			// parallel.
			CacheEntry<Value> entry = impl.computeIfAbsent(key, CacheEntry::new);
			
			synchronized (entry ) {
				// With a 10-minute expiration, a value stored at t=0 ms is returned until t=600000
				// ms and recomputed on the first call after that. lastUpdate is set before
				// computeVal runs, so any result, even false or null, is kept for the full period.
				if (System.currentTimeMillis()-entry.lastUpdate > expiration) {
					entry.lastUpdate = System.currentTimeMillis();
					entry.value=computeVal(input);
				}
			}
			return entry.value;
		}
	}
	
	private static final String[] VIS = new String[] {"VIS" };
	private static final String[] VIOArray = new String[] {"VIO" };
	private static final String VIOStr = "VIO";
	
	/**
	 * Tenant-level check: true once the tenant's token list holds a VIO license with a quantity
	 * above 0. Any exception, or no match, gives false.
	 */
	private static Cache<Boolean,  Context> tenantVISprdCache= new Cache<Boolean,  Context>(LIC_CACHE_EXPIRATION_MS ) {
		protected String computeKey(Context ctx) { 	return ctx.getTenant();}
		protected Boolean computeVal(Context ctx)  {
			try {
				for (WALicData lic : WALicenser.listTokens(ctx.getTenant(), VIOArray, null).getLicenses()) {
					if (lic.getLicenseName().equals(VIOStr) && lic.getLicenseQuantity()>0) {
						logger.info("checkVIOLic License name={}  Quantity={}",lic.getLicenseName(),lic.getLicenseQuantity());
						return true;
					}
				}
			} catch (Exception e) {
				logger.error("Can't check licence on tenant {}",ctx.getTenant(), e);
			}
			logger.info("[CVServletUtilsForVIsu]User {} not granted for VIO !",ctx.getUser());
			return false;
			}
	};	
	/**
	 * User-level check keyed by tenant#user: true only when validateProducts returns exactly one
	 * result equal to the string true. A null array, any other length, or an exception gives
	 * false.
	 */
	private static Cache<Boolean,  Context> userVISprdCache= new Cache<Boolean,  Context>(LIC_CACHE_EXPIRATION_MS ) {
		protected String computeKey(Context ctx) { 	return ctx.getTenant()+"#"+ctx.getUser();}
		protected Boolean computeVal(Context ctx)  {
			try {
				boolean ok = false;
				String results[] = LicenseUtil.validateProducts(ctx, VIS);
				if (results != null && results.length == 1) {
					// verify granted or not (value as string, true or false)
					ok = results[0].equals("true");
				}
				if (!ok) {
					logger.info("[CVServletUtilsForVIsu]User {} not granted for vis !", ctx.getUser());
				}
				return ok;
			
			} catch (Exception e) {
				logger.error("Can't check licence on tenant {} for user {}",
						ctx.getTenant(), ctx.getUser(), e);
			}
			return false;
		}
	};	
	
	/**
	 * Maps a tenant name to the URL that the registry lists for the given service, or to null.
	 */
	public static class MyAppsCache extends Cache<String,  String>  {
		public final String service;
		public MyAppsCache(long duration, String service) {
			super(duration); 
			this.service=service;
			}
		
		protected final String computeKey(String t) { return t;}
		
		volatile RegistryClient myAppsAccess = null;
	
		
		@Override
		protected  String computeVal(String tenant) {
			try { // no Auth
				// Without REGISTRY_URL the result is null, and that null is cached for the tenant
				// like any other result.
				String registemp = System.getenv("REGISTRY_URL");
				if (StringUtils.isNullOrBlank( registemp)) {
					logger.error("CVServletUtilsForVIsu - MyApps call failure for tenant {} : No registryUrl provided",tenant);
					return null;
				}
				// The registry client is set up on the first compute with the URL from the
				// environment, then reused by later computes of this cache.
				if (myAppsAccess == null){
					myAppsAccess = RegistryClient.getInstance();
					myAppsAccess.setUrl(registemp);
				}
				
				List services = Collections.emptyList();
				List<PlatformDTO> plattformsDTO = myAppsAccess.getServicesByPlatformNoAuth(tenant, service).getPlatforms();
				// Accepts only an unambiguous answer: exactly one platform holding exactly one
				// service with a non-empty URL. Zero or several of either fall through to null.
				if (plattformsDTO.size() == 1 && (services = plattformsDTO.get(0).getServices()).size() == 1) {
					String serviceURLFromMyApps = ((ServiceDTO) services.get(0)).getUrl();
					if (!StringUtils.isNullOrEmpty(serviceURLFromMyApps))
						return serviceURLFromMyApps;
				}
			} catch (Exception e) {
				logger.error("MyApps call failure for tenant {} :",
						tenant,e);
			}
			return null;
		}
		
	}
	
	/**
	 * visuUrlCache is a map [Tenant]-> URL of the 3DVISU service, kept only when the
	 * service answers that it is activated.
	 */
	 private static Cache<String,  String> visuUrlCache = new MyAppsCache(CACHE_EXPIRATION_MS,VISU_URL_SERVICE_NAME) {		
		
		@Override 
		protected final  String computeVal(String tenant) {
			// If the registry gives a base URL B, B + AVAILABLE_WS_PATH is called. B is kept only
			// for HTTP 200 with body Activated; otherwise null is cached for the tenant.
			String httpServe = super.computeVal(tenant);
			if (httpServe != null) {		
		final String url = httpServe + AVAILABLE_WS_PATH;
		Http.Answer ans = Http.callUrlAndAuthenticateIfNeeded(logger,url,"");
		boolean ok = ans.body.equals(ACTIVATED) && ans.code==200;
		if (!ok) {
			logger.info("[CVServletUtilsForVIsu]Visu service not available for tenant {} !", tenant);
			return null;
		}
		}
		return httpServe;
	 } };	
	 
	 /**
	  * return true if the VIO license is owned by the tenant or the VIS license is granted to the user.
	  */
	synchronized public static boolean checkPlayRepLicense(Context ctx) {
		// The || short-circuits, so the per-user VIS check runs only when the tenant lacks VIO.
		// Because the method is synchronized, every caller waits on the class lock.
		return tenantVISprdCache.get(ctx) || userVISprdCache.get(ctx);
		
	}
	
	/** 
	 * @param ctx	the caller context
	 * @return null or the url of the visu service
	 */
	public final static String getVisuBaseURLIfActivatedOrReturnNull(final Context ctx) {
		// The tenant from MatrixUtils is used only to reject a blank tenant; the URL cache is
		// keyed by ctx.getTenant().
		final String tenantName = MatrixUtils.getTenant(ctx, null);
		if (StringUtils.isNullOrBlank(tenantName))
			return null;

		// The license check comes first, so an unlicensed caller never reaches the registry lookup
		// or the activation HTTP call.
		if (!checkPlayRepLicense(ctx))
			return null;
        // check the cache for the tenant's visu service URL
        return visuUrlCache.get(ctx.getTenant());
	}
	

	/**
	 * Returns null unless fileTypeName is THUMBNAIL_3D or VISU_SERVICE_PREP, the license and
	 * service checks pass, and the hit carries all visu metas.
	 */
	public static final String computeVisuStaticURLOrReturnNull(Context context, String fileTypeName, Hit hit) {
        // Only the two visu file types go further; any other value, or null, returns null at once.
        if (!SelectFileEnum.THUMBNAIL_3D.toString().equals(fileTypeName) && !SelectFileEnum.VISU_SERVICE_PREP.toString().equals(fileTypeName)) return null;
        
        final String baseURL= getVisuBaseURLIfActivatedOrReturnNull(context);
        if (baseURL == null) { 
        	return null;
        }
        final String metas= getVisuMetas(hit);
        if ( metas == null) {
        	return null;
        }
        // 86400 * 1000 = 86,400,000 ms, one day. It is computed in int, which can hold it, then
        // widened to long.
        long expiration = 86400 * 1000;  //24 hours in milliseconds
        String url= ViscaURLBuilder.buildUnitGetURL(baseURL, context.getTenant(), context.getUser(), metas, expiration);
        return url + "&redirect=true"; 
	}
	
	/**
	 * Builds the derived access key from four hit metas: CGR name, physical id, format and cgrwms.
	 * Each must exist with at least one value, and only the first value of each is used.
	 */
	private static final  String getVisuMetas(Hit hit) {
		Meta cgrnameMeta = hit.getMeta( Constants.Meta.CGR_NAME);
        Meta wIDmeta = hit.getMeta( Constants.Meta.CGR_PHYID);
        Meta formatmeta = hit.getMeta( Constants.Meta.CGR_FORMAT);
        Meta cgrWMSmeta = hit.getMeta("cgrwms");
        if (cgrnameMeta == null || wIDmeta == null || cgrWMSmeta == null || formatmeta == null)
            return null;
        
         List  wIDs= wIDmeta.getStringValues();
         List cgrnames = cgrnameMeta.getStringValues();
         List  formats= formatmeta.getStringValues();
         List cgrWMS = cgrWMSmeta.getStringValues();
        if (wIDs == null || wIDs.isEmpty() ||cgrnames == null || cgrnames.isEmpty() ||  formats == null || formats.isEmpty()||cgrWMS == null || cgrWMS.isEmpty()) {
            return null;
        }
        // Passes the first physical id, name, format and cgrwms values, in that order, between the
        // fixed strings space and PR.
        return ViscaURLBuilder.buildDerivedAccessKey("space", (String)  wIDs.get(0), (String) cgrnames.get(0), (String) formats.get(0), (String) cgrWMS.get(0), "PR");
	}
	

}
