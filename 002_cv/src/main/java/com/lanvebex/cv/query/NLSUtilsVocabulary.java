/*
 * Resolves localized labels for `ds6w:` search fields through the shared vocabulary access. The
 * static lookup works from a type or policy name. The per-hit override reads the policy from the
 * hit's metadata and falls back to the label the search already returned. Both try a policy-scoped
 * lookup for `ds6w:status` first, then a plain lookup. For `ds6w:type` with no usable label, the
 * static lookup is called with the first parent type, so the search walks up the type hierarchy
 * until a label or a type with no parent is reached.
 */
package com.lanvebex.cv.query;

import com.lanvebex.cv.misc.Log;
import com.lanvebex.cv.vocabulary.VocabularyAccess;
import com.lanvebex.federated_search.utils.CloudviewUtils;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.Locale;
import java.util.Objects;

import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;

public class NLSUtilsVocabulary extends NLSUtils {
  private static Logger logger = Log.logger(NLSUtilsVocabulary.class);
  
  Context m1Context;
  Locale locale;
  
  public NLSUtilsVocabulary() {
    // Fails with a NullPointerException at construction when no vocabulary access is registered,
    // rather than on the first lookup.
    Objects.requireNonNull(VocabularyAccess.getVocabularyAccess(), "NLSUtilsVocabulary requires IVocabularyAccess");
  }
  
  public static String getNLSValue(Context context, String key, String attrType, String policy, Locale locale)
  {
    // Only whole keys starting with `ds6w:` are looked up; any other key returns an empty string
    // without touching the vocabulary.
    if (StringUtils.isNullOrBlank(key) || !key.startsWith("ds6w:")) {
      return "";
    }
    String nlsValue = "";
    try {
      String [] pathArray = key.split("/");
      // The field is the last path segment, for example "a/b/ds6w:type" gives "ds6w:type".
      String fieldName = pathArray[pathArray.length - 1];
      
      // policy first !
      if (!StringUtils.isNullOrBlank(attrType) && fieldName.equals("ds6w:status") )
      {
        // The policy-scoped lookup is tried only for status with a non-blank attrType. Recursive
        // calls pass an empty attrType, so they skip this step.
        nlsValue = VocabularyAccess.getVocabularyAccess().getNLSForValue(context, fieldName, policy, attrType, locale);
      }
      
      // no policy !
      if (StringUtils.isNullOrBlank(nlsValue))
      {
        nlsValue = VocabularyAccess.getVocabularyAccess().getNLSForValue(context, fieldName, policy, locale);
      }
      
      // From parent, if any
      if (fieldName.equals("ds6w:type") && (StringUtils.isNullOrBlank(nlsValue) || nlsValue.startsWith("emxFramework.")))
      {
        // Here policy holds a type name. The recursion passes the parent type in that slot, so
        // each level asks for that parent's own parents.
        BusinessType bt = new BusinessType(policy, context.getVault());
        StringList parents = bt.getParents(context);
        if (parents.size() > 0 && parents.get(0) != null) {
          nlsValue = getNLSValue(context, key, "", (String) parents.get(0), locale);
        }
      }

    }
    catch (Exception ex)
    {
      // Any failure is only logged; nlsValue keeps whatever was resolved before it, starting from
      // the empty string.
      logger.error("Error getting NLS value : " + ex.toString());
    }
    if (nlsValue.startsWith("emxFramework.")) // non NLS sur domaine non nls
      nlsValue = "";
    // unresolved ds6w values are not returned
    if (nlsValue.startsWith("ds6w:")) {
      nlsValue = "";
    }
    return nlsValue;
  }

  /**
   * Retrieve nls attribute value
   * @param attrNLSValue fallback nls value from the search
   */
  @Override
  public String getNLSValue(Context context, String key, String attrValue, Hit hit, String attrNLSValue, String currentLanguage) throws MatrixException {
    // Built from the bare language code, for example "fr".
    Locale loc = new Locale(currentLanguage);
    String nlsValue = null;
    //First get the value of the "key" in "fieldMappings"
    //then try to get the ds6w:status
    String[] pathArray = key.split("/");
    String fieldName = pathArray[pathArray.length - 1];
    if (StringUtils.isNullOrBlank(fieldName) || !fieldName.startsWith("ds6w:"))
    {
      // Non-`ds6w:` fields keep the label supplied by the search unchanged.
      return attrNLSValue;
    }

    
    String fieldValue = attrValue;
    // Takes the policy from the hit's metadata, or an empty string when the hit has none.
    String policy = CloudviewUtils.getMeta(hit, "policy", "");
    
    String fullValuePath = StringUtils.safeString(attrValue);
    // status values may be prefixed by their policy: "policy.state"
    String [] vparts = fullValuePath.split("\\.");
    if ( fieldName.equals("ds6w:status") && vparts.length == 2 )
    {
      // The prefix is taken as the policy when the hit has no policy or the same one, compared
      // case-insensitively. fieldValue then becomes the bare state, so every later lookup uses
      // "Approved" and not the prefixed form.
      if ( StringUtils.isNullOrBlank(policy) || policy.equalsIgnoreCase(vparts[0]) )
      {
        fieldValue = vparts[1];
        nlsValue = VocabularyAccess.getVocabularyAccess().getNLSForValue(context, fieldName, fieldValue, vparts[0], loc);
      }
    }
    
    // get the status nls
    if ( fieldName.equals("ds6w:status") && StringUtils.isNullOrBlank(nlsValue) )
    {
      // Retries the lookup with the hit's own policy when the prefixed form did not match or
      // resolved to nothing.
      nlsValue = VocabularyAccess.getVocabularyAccess().getNLSForValue(context, fieldName, fieldValue, policy, loc);
    }
    
    if ( StringUtils.isNullOrBlank(nlsValue) )
    {
      // get any nls
      nlsValue = VocabularyAccess.getVocabularyAccess().getNLSForValue(context, fieldName, fieldValue, loc);
    }
    
    // From parent
    if (fieldName.equals("ds6w:type") && (StringUtils.isNullOrBlank(nlsValue) || nlsValue.startsWith("emxFramework.")))
    {
      // fieldValue is the type name here. The parent lookup goes through the static method with an
      // empty attrType.
      BusinessType bt = new BusinessType(fieldValue, context.getVault());
      StringList parents = bt.getParents(context);
      if (parents.size() > 0 && parents.get(0) != null) {
        nlsValue = getNLSValue(context, key, "", (String) parents.get(0), loc);
      }
    }
    
    // return at least the nls attr value from the search (for example : "Document" for ds6w:type)
    if(StringUtils.isNullOrBlank(nlsValue) || nlsValue.equals(fieldValue)) {
      nlsValue = attrNLSValue;
    }
    if (StringUtils.isNullOrBlank(nlsValue)) {
      // Blank results become null, so callers can test for a missing label with a single null
      // check.
      nlsValue = null;
    }
    return nlsValue;
  }
}
