/*
 * Holds index field name constants, both as raw names and in the escaped, lowercased form that
 * IndexingUtils.escapeFieldName produces. It also has helpers that cut a ds6w predicate down to
 * its last path segment. escapeDs6wPredicate runs extraction and then escaping, and the two list
 * variants apply extraction element by element into read-only lists.
 */
package com.lanvebex.cv.misc;

import com.matrixone.search.index.impl.IndexingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CloudViewName
{
  public static final String TAXONOMIES              = "taxonomies";
  public static final String POLICY                  = "policy";
  // flatten
  public static final String TYPELINEAGE             = "flattenedtaxonomies";
  public static final String TYPELINEAGE_BO          = "types";
  public static final String TYPELINEAGE_RO          = "reltypes";

  public static final String PHYSICALID              = "physicalid";
  public static final String PHYSICALID_UID          = "mxphid";
  public static final String TYPE                    = "type";

  public static final String SIXW_REFINE_SUFFIX_SPLIT= "_cf";

  public static final String SIXW                    = "ds6w";

  public static final String SIXW_MODIFIED           = "ds6w:modified";
  public static final String SIXW_CREATED            = "ds6w:created";
  public static final String SIXW_LABEL              = "ds6w:label";
  public static final String SIXW_DESCRIPTION        = "ds6w:description";
  public static final String SIXW_IDENTIFIER         = "ds6w:identifier";
  public static final String SIXW_TYPE               = "ds6w:type";
  public static final String SIXW_RESPONSIBLE        = "ds6w:responsible";
  public static final String SIXW_STATUS             = "ds6w:status";

  public static final String SIXW_EXPLICIT           = "ds6waltexplicit";
  /**
   * Single-element list that wraps SIXW_EXPLICIT.
   */
  public static final List<String> SIXW_EXPLICIT_LIST= Arrays.asList(SIXW_EXPLICIT);

  /**
   * The _CV constants are computed when the class is initialized, so loading this class already
   * calls IndexingUtils. Each raw constant is declared above its escaped form and is therefore set
   * by the time it is used.
   */
  public static final String SIXW_MODIFIED_CV        = escapeFieldName(SIXW_MODIFIED);
  public static final String SIXW_CREATED_CV         = escapeFieldName(SIXW_CREATED);
  public static final String SIXW_LABEL_CV           = escapeFieldName(SIXW_LABEL);
  public static final String SIXW_DOCEXT_CV          = escapeFieldName("ds6w:docextension");
  public static final String ICONTHB_SUBTYPE_CV      = escapeFieldName("icon_2ddefaultthb.subtype");
  public static final String ICONTHB_IPLM_CV         = escapeFieldName("IPML.IconName");

  /**
   * For a ds6w predicate, keeps only the part after its last '/'.
   */
  public static String extractDs6wPredicate(String sixw) {
    if(sixw == null) {
      return null;
    } else if(sixw.startsWith(CloudViewName.SIXW)) {
      int i = sixw.lastIndexOf('/');
      // A trailing '/' leaves the value unchanged: "ds6w:a/b" gives "b", but "ds6w:a/" is returned
      // as is, and so is a value with no '/' at all.
      return (i >= 0 && i+1 < sixw.length())? sixw.substring(i+1) : sixw;
    } else {
      return sixw;
    }
  }

  /**
   * Extracts first and then escapes; a null input gives null out.
   */
  public final static String escapeDs6wPredicate(String taxo) {
    return escapeFieldName(extractDs6wPredicate(taxo));
  }

  public final static String escapeFieldName(String fieldname) {
    if(fieldname == null) {
      return null;
    }
    // Lowercasing with Locale.ROOT keeps the result independent of the server's default locale.
    return IndexingUtils.escapeFieldName(fieldname).toLowerCase(Locale.ROOT);
  }

  /**
   * A null array gives an empty list, and null elements stay null in the result. The returned list
   * cannot be modified.
   */
  public static List<String> extractDs6wPredicates(String[] predicate) {
    if(predicate == null) {
      return Collections.emptyList();
    }
    List<String> result = new ArrayList<>(predicate.length);
    for(String p : predicate) {
      result.add(CloudViewName.extractDs6wPredicate(p));
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Same behaviour as the array variant, for a list input.
   */
  public static List<String> extractDs6wPredicates(List<String> predicate) {
    if(predicate == null) {
      return Collections.emptyList();
    }
    List<String> result = new ArrayList<>(predicate.size());
    for(String p : predicate) {
      result.add(CloudViewName.extractDs6wPredicate(p));
    }
    return Collections.unmodifiableList(result);
  }
}
