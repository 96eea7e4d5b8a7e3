/*
 * Maps a file's index metadata to an icon or thumbnail path for one file type. Rules come from two
 * places: a fixed table that load builds from a properties resource, and a per-tenant TenantCache
 * that each registered IconThumbnailLoader refills on every authenticated request through the
 * Builder callbacks. resolve tries an IPLM content-hash rule first, then walks the first type
 * lineage found in the taxonomies, and keeps type results per tenant until a rule changes. The
 * loader list is empty until onStartup runs, so before that only the fixed table answers.
 */
package com.lanvebex.cv.files;

import com.lanvebex.cv.CVServletAnyAuthenticatedRequest;
import com.lanvebex.cv.CVServletListener;
import com.lanvebex.cv.HttpInvoker;
import com.lanvebex.cv.Registry;
import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.cv.misc.Log;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.federated_search.utils.StringUtils;
import com.matrixone.search.index.impl.IndexingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;

/**
 * Generic Icon Resolver implementation.
 * 
 * Instantiated with an already populated Icon definition generating direct
 * resolution of a type, it will also rely on a {@link IconThumbnailLoader} to
 * populate (if needed) additional rules.
 * 
 * Additional rules may be provided by multiple sources, preferred rules may be:
 * IPLM, then OOTB Icons File, then BPS Icons.
 * 
 *
 */
public class IconThumbnail implements FileResolver, CVServletListener, CVServletAnyAuthenticatedRequest {
	private static final String className = IconThumbnail.class.getName();
	private static final Logger logger = Log.logger(IconThumbnail.class);

	// Resolves the alias of a type name, when FrameworkUtil is available
	private static BiFunction<Context, String, String> getAliasForType = (c, l) -> null;

	static {
		// Reflection keeps the framework class optional: if loading or the method lookup fails,
		// the failure is logged at debug level and the null-returning default stays in place.
		try {
			// Try to access FrameworkUtil.getAliasForAdmin
			Class<?> clazz = IconThumbnail.class.getClassLoader()
					.loadClass("com.matrixone.apps.domain.util.FrameworkUtil");
			MethodType mt = MethodType.methodType(String.class, Context.class, String.class, String.class,
					boolean.class);
			MethodHandle mh = MethodHandles.lookup().findStatic(clazz, "getAliasForAdmin", mt);
			// Passes "type" as the admin kind with the given name; a null context or any
			// invocation error yields null, which resolveType treats as no alias.
			getAliasForType = (c, l) -> {
				if (c != null) {
					try {
						return (String) mh.invoke(c, "type", l, true);
					} catch (Throwable e) {
						logger.info("[{}] Error unable to get Alias Name for type {}", MatrixUtils.getTenant(c, "__global__"), l, e);
						return null;
					}
				} else
					return null;
			};
		} catch (Throwable e) {
			Log.startup.debug("[{}] Unable to retrieve com.matrixone.apps.domain.util.FrameworkUtil.getAliasForAdmin method - {}",
					className, e);
		}
	}

	/**
	 * Accepts only entries starting with "types" or "reltypes"; resolve uses this to skip every
	 * other taxonomy entry.
	 */
	static boolean isTypeLineage(String lineage) {
		return lineage != null && (lineage.startsWith("types") || lineage.startsWith("reltypes"));
	}

	/**
	 * Builds the fixed table from a properties file. Keys starting with keyPrefix lose the prefix
	 * plus one separator character, and values are joined to basePath with exactly one slash: with
	 * keyPrefix "icon", basePath "/img/" and "icon.type_Part = /p.gif", the stored entry is
	 * type_Part -> img/p.gif. An unreadable or absent file leaves the table empty.
	 */
	public static IconThumbnail load(String fileType, URL url, String keyPrefix, String missingType, String basePath) {
		Properties resources = new Properties();

		Map<String, String> iconsMap = new HashMap<>();

		if (url == null) {
			Log.startup.info("Error unable to read icons file");
		} else {
			try (InputStream rsrcStream = url.openStream()) {
				resources.load(rsrcStream);
			} catch (IOException | NullPointerException e) {
				Log.startup.info("Error unable to read icons file", e);
			}
		}

		basePath = basePath.replaceAll("/+$", "").replaceAll("^/+", "");
		for (Map.Entry<Object, Object> x : resources.entrySet()) {
			String key = (String) x.getKey();
			String value = (String) x.getValue();
			if (key == null)
				continue;
			// Tested before the general prefix check because this key also starts with keyPrefix;
			// its value replaces missingType instead of being stored.
			if ((keyPrefix + ".defaultType").equals(key))
				missingType = basePath + "/" + value.replaceAll("^/+", "");
			else if (key.startsWith(keyPrefix)) {
				iconsMap.put(key.substring(keyPrefix.length() + 1), basePath + "/" + value.replaceAll("^/+", ""));
			}
		}

		return new IconThumbnail(fileType, iconsMap, missingType);
	}

	/**
	 * Cached icon/thumbnail association by tenant
	 */
	protected class TenantCache implements IconThumbnailLoader.Builder {
		/**
		 * Rules pushed by loaders for this tenant, keyed as type_<name>[<suffix>], type_<name> or
		 * ipml_<hash>.
		 */
		volatile Map<String, String> table = new ConcurrentHashMap<>();
		/**
		 * Memoized resolve results keyed by lineage[subtype]; emptied whenever a rule really
		 * changes so an outdated icon is not served.
		 */
		final ConcurrentHashMap<String, String> typeResolutionCache = new ConcurrentHashMap<>();
		final String tenant;

		TenantCache(String tenant) {
			this.tenant = tenant;
		}

		@Override
		public void registerTypingRule(String typeName, String suffix, String icon) {
			// A null icon removes the rule; the suffix is lowercased to match the lowercased
			// subtype that resolve passes in. The cache is cleared only when the stored value
			// differs, so a loader re-registering identical rules on every request keeps the
			// memoized results.
			String key = suffix == null ? TYPE_PREFIX + typeName
					: TYPE_PREFIX + typeName + "[" + suffix.toLowerCase(Locale.ROOT) + "]";
			String old = icon == null ? table.remove(key) : table.put(key, icon);
			if (!Objects.equals(old, icon)) {
				Log.startup.trace("[{}][{}] Update Typing rule {}: {} -> {}", className, tenant, key, old, icon);
				typeResolutionCache.clear();
			}
		}

		@Override
		public void registerIpmlRule(String contentHash, String icon) {
			String key = IPLM_PREFIX + contentHash;
			String old = icon == null ? table.remove(key) : table.put(key, icon);
			if (!Objects.equals(old, icon)) {
				Log.startup.trace("[{}][{}] Update IPLM rule {}: {} -> {}", className, tenant, key, old, icon);
				typeResolutionCache.clear();
			}
		}

		@Override
		public void clear() {
			typeResolutionCache.clear();
		}

		/**
		 * The fixed table is consulted first, so a file-defined rule wins over a tenant rule with
		 * the same key.
		 */
		String lookup(String name, String subtype) {
			String key = subtype == null ? name : name + "[" + subtype + "]";
			String result = IconThumbnail.this.table.get(key);
			return result == null ? this.table.get(key) : result;
		}
	}

	private final ConcurrentHashMap<String, TenantCache> tenantCaches = new ConcurrentHashMap<>();

	private final String fileType;
	private final Map<String, String> table;
	private final String missing;

	protected IconThumbnail(String fileType, Map<String, String> table, String missing) {
		this.fileType = Objects.requireNonNull(fileType);
		this.table = Objects.requireNonNull(table);
		this.missing = missing;
	}

	public static final String FILES_SERVLET_PATH = "/cvservlet/files";
	public static final String RSC_SMALL_ICONS_LOCATION_PATH = "/snresources/images/icons/small/";
	public static final String RSC_LARGE_ICONS_LOCATION_PATH = "/snresources/images/icons/large/";
	public static final String RSC_SMALL_ICONS_DEFAULT = "iconSmallDefault.gif";
	public static final String RSC_LARGE_ICONS_DEFAULT = "iconLargeDefault.png";

	public static final String RSC_SMALL_ICONS_KEY = "smallIcon";
	public static final String RSC_LARGE_ICONS_KEY = "largeIcon";


	/**
	 * Writes rules in properties form prefixed with the file type: the fixed table always, then
	 * the tenant's rules only when the tenant is non-blank and already has a cache.
	 */
	@Override
	public void dump(String tenant, PrintWriter stream) {
		stream.println("# OOTB ");
		for (Map.Entry<String, String> val : table.entrySet()) {
			stream.append(this.fileType).append(".").append(val.getKey()).append(" = ").append(val.getValue());
			stream.println();
		}

		if (StringUtils.isNullOrBlank(tenant)) {
			return;
		}

		TenantCache cache = tenantCaches.get(tenant);
		if (cache != null && cache.table != null) {
			stream.println("# TENANT " + tenant);
			for (Map.Entry<String, String> val : cache.table.entrySet()) {
				stream.append(this.fileType).append(".").append(val.getKey()).append(" = ").append(val.getValue());
				stream.println();
			}
		}
	}

	/**
	 * Needed CloudView Meta names
	 */
	public static final String[] requiredMetaList = { "taxonomies", CloudViewName.SIXW_LABEL_CV,
			CloudViewName.SIXW_DOCEXT_CV, CloudViewName.ICONTHB_SUBTYPE_CV, CloudViewName.ICONTHB_IPLM_CV };

	@Override
	public void metas(Consumer<String> metaConsumer) {
		Arrays.stream(requiredMetaList).forEach(metaConsumer::accept);
	}

	@Override
	public String getFileType() {
		return this.fileType;
	}

	private static final String IPLM_PREFIX = "ipml_";
	private static final String TYPE_PREFIX = "type_";

	private static final String first(String[] collection) {
		if (collection != null && collection.length != 0) {
			return collection[0];
		} else
			return null;
	}

	/**
	 * Returns an IPLM match, else the icon for the first taxonomy entry that passes isTypeLineage,
	 * else missing. Only that first lineage is tried, because the loop returns on it.
	 */
	@Override
	public String resolve(Context context, Function<String, String[]> fileMetasResolver) {
		String tenant = MatrixUtils.getTenant(context, "__global__");
		TenantCache cache = tenantCaches.computeIfAbsent(tenant, t -> new TenantCache(t));

		// 1- Use IPLM
		String iconName = cache.lookup(IPLM_PREFIX + first(fileMetasResolver.apply(CloudViewName.ICONTHB_IPLM_CV)), null);
		if (!StringUtils.isNullOrBlank(iconName)) {
			return iconName;
		}

		// 2- get type
		String subtype = first(fileMetasResolver.apply(CloudViewName.ICONTHB_SUBTYPE_CV));
		String[] typings = fileMetasResolver.apply("taxonomies");
		String label = first(fileMetasResolver.apply(CloudViewName.SIXW_LABEL_CV));
		String docExt = first(fileMetasResolver.apply(CloudViewName.SIXW_DOCEXT_CV));

		if (typings != null) {
			for (String typeForIcone : typings) {
				// Ignore interfaces, keep only types/reltypes
				if (!isTypeLineage(typeForIcone)) {
					continue;
				}

				// Try to narrow icon to document by subtype
				if (StringUtils.isNullOrBlank(subtype) && typeForIcone.endsWith("/Document")) {
					if (!StringUtils.isNullOrBlank(label)) {
						int pos = label.lastIndexOf('.');
						if (pos != -1 || pos >= label.length() - 1) {
							subtype = label.substring(pos + 1);
						}
					}
					if (!StringUtils.isNullOrBlank(docExt))
						subtype = docExt;
				}

				String normalizedSubtype = StringUtils.safeString(subtype).toLowerCase(Locale.ROOT);

				// Check the cached icon
				return cache.typeResolutionCache.computeIfAbsent(typeForIcone + "[" + normalizedSubtype + "]",
						k -> resolveType(context, cache, typeForIcone.split("/"), normalizedSubtype));
			}
		}

		// Reached when taxonomies are absent or hold no type lineage; physicalid is only used for
		// tracing.
		String physicalid = first(fileMetasResolver.apply("physicalid"));
		if (!StringUtils.isNullOrBlank(physicalid)) {
			logger.trace("[{}] Missing/Invalid taxonomies -> physicalid {}", cache.tenant, physicalid);
		}

		return missing;
	}

	/**
	 * Drops the leading root segment of the split lineage and reverses the rest, so
	 * "types/Doc/Document" gives names [Document, Doc] after alias or type_ prefixing. Three
	 * passes then run over the whole lineage: wildcard "*" rules, then exact subtype rules, then
	 * bare type rules. The first hit ends the search, so a wildcard on a parent type beats a
	 * subtype rule on the child.
	 */
	protected String resolveType(Context ctx, TenantCache cache, String[] types, String subtype) {
		if (types == null || types.length < 1)
			return missing;

		String icon = null;
		int length = types.length - 1;
		// A lineage with only the root segment gives an empty array, so every pass is skipped and
		// missing is returned.
		String[] names = new String[length];

		// Convert lineage (most specific first) into lookup keys
		for (int x = 0; x < length; x++) {
			// Each segment is unescaped before alias lookup, and the alias, when non-blank, is
			// used as the key without the type_ prefix.
			String name = IndexingUtils.unEscapeSlash(types[length - x]);
			String alias = getAliasForType.apply(ctx, name);
			names[x] = StringUtils.isNullOrBlank(alias) ? TYPE_PREFIX + name : alias;
		}

		for (int x = 0; x < names.length && icon == null; x++) {
			icon = cache.lookup(names[x], "*");
		}

		if (!StringUtils.isNullOrEmpty(subtype)) {
			for (int x = 0; x < names.length && icon == null; x++) {
				icon = cache.lookup(names[x], subtype);
			}
		}

		for (int x = 0; x < names.length && icon == null; x++) {
			icon = cache.lookup(names[x], null);
		}

		if (icon != null)
			return icon;
		else
			return missing;
	}

	private List<IconThumbnailLoader> loaders = Collections.emptyList();

	@Override
	public void onStartup(Registry register, Context context, String contextPath) throws MatrixException {
		// Falls back to the BPS page loader when the registry has no loader, so tenants still get
		// rules.
		loaders = register.getAll(IconThumbnailLoader.class);
		if (loaders.isEmpty()) {
			loaders = Collections.singletonList(new IconThumbnailLoaderBPS());
		}
	}

	@Override
	public void onAuthenticatedRequest(Registry register, Context context, HttpInvoker httpInvoker)
			throws MatrixException {
		String tenant = MatrixUtils.getTenant(context, "__global__");
		TenantCache cache = tenantCaches.computeIfAbsent(tenant, t -> new TenantCache(t));

		// Update rule with registered loaders
		for (IconThumbnailLoader loader : loaders) {
			try {
				loader.refreshRules(this.fileType, context, register, httpInvoker, cache);
			} catch (Throwable t) {
				if (Log.startup.isTraceEnabled())
					Log.startup.error("[{}][{}] Error while reloading icons definitions", className, tenant, t);
				else
					Log.startup.error("[{}][{}] Error while reloading icons definitions: {}", className, tenant, t.getMessage());
			}
		}
	}

	@Override
	public void onShutdown(Registry register, Context context, String contextPath) throws MatrixException {
		// Not Used
	}
}
