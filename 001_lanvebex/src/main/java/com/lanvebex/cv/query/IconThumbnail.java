package com.lanvebex.cv.query;

import com.lanvebex.cv.Log;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewName;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.search.index.impl.IndexingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import matrix.db.Context;

/**
* Manage icon / thumbnail images matching type lineage
*
*/
public final class IconThumbnail {

  static private final String className = IconThumbnail.class.getSimpleName();

  public static final String RSC_SMALL_ICONS_LOCATION_PATH = "/snresources/images/icons/small/";
  public static final String RSC_LARGE_ICONS_LOCATION_PATH = "/snresources/images/icons/large/";
  /**
   * Metas a hit must carry so that getTypeLineage(Hit) can resolve both the lineage and a document
   * subtype.
   */
  public static final String[] requiredMetaList = {"taxonomies", CloudViewName.SIXW_LABEL_CV, CloudViewName.SIXW_DOCEXT_CV, CloudViewName.ICONTHB_SUBTYPE_CV};

  private static final String RSC_ICON_PROPERTY_FILENAME = "x3DSpaceResources.properties";  // File containing all matching type/icon

  private static final String TYPE_PREFIX = "type_";
  /**
   * Holds only the root. getType returns "" for it, and getImage has no type to try, so the
   * default image is used.
   */
  static final String[] emptyTypeLineage = {"types"};

  // Static loading of mapping type -> icon/thumbnail image
  static private final Map<String, String> smallTable = new HashMap<String, String>();
  static private final Map<String, String> largeTable = new HashMap<String, String>();
  static private String smallDefault;
  static private String largeDefault;

  private static final ConcurrentMap<String, String> iconCache;
  private static final ConcurrentMap<String, String> thmbCache;

  static {
    load();
    iconCache = new ConcurrentHashMap<String, String>();
    thmbCache = new ConcurrentHashMap<String, String>();
  }

  private static void load() {
    Properties prop = new Properties();

    // getResourceAsStream returns null when the file is absent. Properties.load then throws
    // NullPointerException, which is caught so the class still loads with the fallback defaults
    // below.
    try (InputStream input = IconThumbnail.class.getClassLoader().getResourceAsStream(RSC_ICON_PROPERTY_FILENAME)) {
      prop.load(input);
    } catch (IOException | NullPointerException e) {
      Log.startup.info("[{}] Error unable to read icons file", className, e);
    }

    for (Map.Entry<Object, Object> entry : prop.entrySet()) {
      String key = (String) entry.getKey();
      String value = (String)entry.getValue();
      if (key != null) {

        // The defaultType keys are tested before the generic prefixes. Otherwise they would be
        // stored in the tables under the name "defaultType".
        if ("x3DSpaceResources.smallIcon.defaultType".equals(key)) {
          smallDefault = value;
        } else if ("x3DSpaceResources.largeIcon.defaultType".equals(key)) {
          largeDefault = value;
        } else if (key.startsWith("x3DSpaceResources.smallIcon.")) {
          // The table key is the rest of the property name. For example,
          // "x3DSpaceResources.smallIcon.type_X[pdf]" gives "type_X[pdf]", which is the form
          // getImage builds.
          smallTable.put(key.substring("x3DSpaceResources.smallIcon.".length()), value);
        } else if (key.startsWith("x3DSpaceResources.largeIcon.")) {
          largeTable.put(key.substring("x3DSpaceResources.largeIcon.".length()), value);
        }
      }
    }

    // After load the defaults are never null or empty, so getImage always has an image to fall
    // back on.
    if (StringUtils.isNullOrEmpty(smallDefault)) {
      Log.startup.info("[{}] Missing x3DSpaceResources.smallIcon.defaultType", className);
      smallDefault = "iconSmallDefault.gif";
    }

    if (StringUtils.isNullOrEmpty(largeDefault)) {
      Log.startup.info("[{}] Missing x3DSpaceResources.largeIcon.defaultType", className);
      largeDefault = "iconLargeDefault.png";
    }
  }

  private static boolean isTypeLineage(final String taxonomy) {
    return null != taxonomy && (taxonomy.startsWith("types") || taxonomy.startsWith("reltypes"));
  }

  private static String[] splitTypeLineage(String line) {
    if (isTypeLineage(line)) {
      return line.split("/");
    }
    // In case of error, we return a valid type lineage
    return emptyTypeLineage;
  }

  /**
   * Get subtype part from Hit from the indexing pipe
   * @param hit   Hit from the index server
   * @return string for subtype or empty one if none
   */
  private static String getIconSubtype(Hit hit) {
    String sub = CloudViewUtils.getMeta(hit, CloudViewName.ICONTHB_SUBTYPE_CV);
    return sub!=null ? sub : "";
  }

  /**
   * Get subtype part from document meta from the indexing pipe
   * @param hit   Hit from the index server
   * @return string for subtype or empty one if none
   */
  private static String getLegacyBPSSubtype(Hit hit) {
    // return the document extension.
    String disk = CloudViewUtils.getMeta(hit, CloudViewName.SIXW_DOCEXT_CV);
    if (null != disk && !disk.isEmpty())
      return disk;
    // if document extension is empty (can happen), return the document name extension.
    String doc = CloudViewUtils.getMeta(hit, CloudViewName.SIXW_LABEL_CV);
    if (null != doc && !doc.isEmpty()) {
      // Takes the text after the last dot, e.g. "plan.PDF" gives "PDF", which TypeLineageSubtype
      // lowercases.
      int dot = doc.lastIndexOf('.');
      if (-1 != dot || dot >= doc.length()-1)
        return doc.substring(dot+1);
    }
    // If no extension, we returns an empty string.
    return "";
  }

  /**
   * Structure to store type lineage (split on / character) and subtype part
   */
  public static final class TypeLineageSubtype {
    final String[] typeLineage;
    final String subtype;

    /**
     * Shared instance for hits without a usable lineage. Its cache key is "types/".
     */
    static final TypeLineageSubtype empty = new TypeLineageSubtype(IconThumbnail.emptyTypeLineage, "");

    TypeLineageSubtype(final String[] typeLineage, final String subtype) {
      if (null != typeLineage)
        this.typeLineage = typeLineage;
      else
        this.typeLineage = IconThumbnail.emptyTypeLineage;
      // The subtype is lowercased with Locale.ROOT, so cache keys and table lookups do not depend
      // on case or the default locale. Bracketed subtypes in the properties file must therefore be
      // lowercase to match.
      if (!StringUtils.isNullOrEmpty(subtype))
        this.subtype = subtype.toLowerCase(Locale.ROOT);
      else
        this.subtype = "";
    }

    public String getType() {
      // Index 0 is the root ("types" or "reltypes"), so a root-only lineage has no type.
      return this.typeLineage.length > 1 ? this.typeLineage[this.typeLineage.length - 1] : "";
    }

    public String getSubtype() {
      return this.subtype;
    }

    /**
     * Cache key for getIcon and getThumbnail. For example, lineage types/A/B with subtype "pdf"
     * gives "types/A/B/pdf".
     */
    public String asKey() {
      final StringBuilder sb = new StringBuilder();
      for (final String type : this.typeLineage) {
        sb.append(type).append("/"); //$NON-NLS-1$
      }
      sb.append(this.subtype);
      return sb.toString();
    }
  }

  public static TypeLineageSubtype getTypeLineage(String line) {
    if (isTypeLineage(line))
      return new TypeLineageSubtype(line.split("/"), "");
    return TypeLineageSubtype.empty;
  }

  /**
   * Log the hit with missing or invalid taxonomies and return the empty type lineage
   */
  private static TypeLineageSubtype returnEmtpyTypeLineage(Hit hit) {
    String physicalid = CloudViewUtils.getMeta(hit, "physicalid");
    Log.logger.debug("[{}] Missing/Invalid taxonomies -> physicalid {}", className, physicalid);
    return TypeLineageSubtype.empty;
  }

  public static TypeLineageSubtype getTypeLineage(Hit hit) {

    // A subtype sent by the indexing pipe takes precedence over one derived from document metas.
    String subtype = getIconSubtype(hit); // get subtype from indexing pipe

    final Meta taxonomyMeta = hit.getMeta("taxonomies");
    if (taxonomyMeta == null) {
      return returnEmtpyTypeLineage(hit);
    }
    final List<MetaValue> taxonomyMetaValues = taxonomyMeta.getValues();
    if (taxonomyMetaValues == null) {
      return returnEmtpyTypeLineage(hit);
    }
    // Only the first value that is a type lineage is used; the other taxonomies are skipped.
    for (int i = 0; i < taxonomyMetaValues.size(); i++) {
      String taxonomy = taxonomyMetaValues.get(i).getStringValue();
      if (isTypeLineage(taxonomy)) {
        // The subtype is derived only for lineages ending in Document, and only when the pipe gave
        // none.
        if (subtype.isEmpty() && taxonomy.endsWith("/Document")) // calculate subtype for document
          subtype = getLegacyBPSSubtype(hit);
        if (!subtype.isEmpty())
          return new TypeLineageSubtype(splitTypeLineage(taxonomy), subtype);
        else
          return new TypeLineageSubtype(splitTypeLineage(taxonomy), "");
      }
    }
    return returnEmtpyTypeLineage(hit);
  }

  private static String getSymbolicNameForType(Context mkCtx, String type) throws FrameworkException {
    String symbolic = FrameworkUtil.getAliasForAdmin(mkCtx, "type", type, true);
    // fall back to prefixed type name when no alias exists
    return !StringUtils.isNullOrEmpty(symbolic) ? symbolic : TYPE_PREFIX + type;
  }

  /**
   * Return matching image name (small or large) to property keys.
   *   First pass look for full type lineage
   *   Second pass only on type part (avoid subtype part) if no matching on full type lineage
   *
   * @param nativeCtx   used to get a symbolic name, a null context is possible
   * 
   * @return default image if no type or none matching on property keys, otherwise image name
   */
  private static String getImage(Context nativeCtx, TypeLineageSubtype tls, Map<String, String> table, String dft) {
    if (tls == null || tls.typeLineage.length < 1)
      return dft;
    // Index 0 is the root, so only indices nbType down to 1 are tried, most specific first.
    final int nbType = tls.typeLineage.length - 1;
    final String[] typeSN = new String[nbType];
    // Example with lineage types/A/B, subtype "pdf" and no context: the first pass tries "B[pdf]"
    // then "A[pdf]", and the second tries "B" then "A". With a context, each name becomes its
    // symbolic name or "type_" + name.
    String subtype = StringUtils.isNullOrEmpty(tls.subtype) ? "" : '[' + tls.subtype + ']';
    String type = "";
    try {
      for (int i = 0; i < nbType; i++) {
        type = IndexingUtils.unEscapeSlash(tls.typeLineage[nbType - i]);
        typeSN[i] = null != nativeCtx ? getSymbolicNameForType(nativeCtx, type) : type;
        final String icon = typeSN[i] + subtype;
        if (table.containsKey(icon))
          return table.get(icon);
      }
      // Two pass, matching on type part only on second pass 
      if (!StringUtils.isNullOrEmpty(tls.subtype)) {
        for (int i = 0; i < nbType; i++) {
          if (table.containsKey(typeSN[i]))
            return table.get(typeSN[i]);
        }
      }
      return dft;
    }
    catch (FrameworkException e) { // only for getAliasForAdmin
      Log.logger.info("[{}] Error unable to get Alias Name for type {}", className, type, e);
      return dft;
    }
  }

  public static String getIcon(Context nativeCtx, TypeLineageSubtype tls) {
    // The cache key ignores nativeCtx. An image first resolved with or without a context is
    // returned for every later call with the same lineage and subtype.
    String icon = iconCache.get(tls.asKey());
    if (icon == null) {
      icon = getImage(nativeCtx, tls, smallTable, smallDefault);
      // Concurrent misses may both compute. putIfAbsent keeps the first stored value, while each
      // caller returns its own result.
      iconCache.putIfAbsent(tls.asKey(), icon);
    }
    return icon;
  }

  public static String getThumbnail(Context nativeCtx, TypeLineageSubtype tls) {
    // Same caching rules as getIcon, using the large table and default.
    String thumb = thmbCache.get(tls.asKey());
    if (thumb == null) {
      thumb = getImage(nativeCtx, tls, largeTable, largeDefault);
      thmbCache.putIfAbsent(tls.asKey(), thumb);
    }
    return thumb;
  }
}
