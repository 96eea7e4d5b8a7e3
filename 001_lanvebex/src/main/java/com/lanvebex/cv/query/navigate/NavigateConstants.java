/*
 * Gathers the shared string keys, mode and direction values, query-building tokens, size limits,
 * default attribute lists and timer events used by the navigate query code. Everything is a static
 * final field of a final class with no methods, so values are read directly and no call order
 * matters. Several distinct names share one string value, so a comparison against such a value
 * cannot tell which constant produced it.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.query.SelectFileEnum;
import com.lanvebex.federated_search.Timer;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public final class NavigateConstants {

  /**
   * Five timer events in a fixed order; final fixes only the array reference, so any caller can
   * still reassign its slots.
   */
  public static final Timer.Event[] Timers = {
      Timer.Event.PROCESS_HIT,
      Timer.Event.COMPLETE_QUERY,
      Timer.Event.CLOUDVIEW,
      Timer.Event.PROCESS_QUERY,
      Timer.Event.WRITE_ANSWER
  };

  public static final String UNDERSCORE = "_";

  /**
   * Max size for request's length
   */
  public static final int CV_MAX_REQUEST_SIZE = 1024;

  /**
   * local server version
   */
  public static final BigDecimal SERVER_VERSION = new BigDecimal(3.0);

  /**
   * LINK_TYPE_PATH holds the same "path" value as NAV_TO_SR_MODE_PATH, so the two cannot be told
   * apart by value.
   */
  public static final String LINK_TYPE_REL = "rel";
  public static final String LINK_TYPE_PATH = "path";
  public static final int QUERY_SIZE_LIMIT = 4000000;

  public static final String INPUT_PHYSICAL_IDS = "input_physical_ids";
  public static final String REFINE = "refine";
  public static final String PRIMITIVES = "primitives";
  public static final String MODE = "mode";
  /**
   * ID and PRIMITIVE_ID below both hold "id", so a lookup by either constant reads the same key.
   */
  public static final String ID = "id";
  public static final String TYPE = "type";

  public static final String NAVIGATE_REL_REL = "navigate_rel_rel";
  public static final String NAVIGATE_REL_TO = "navigate_to_rel";
  public static final String NAVIGATE_REL_FROM = "navigate_from_rel";
  public static final String NAVIGATE_TO_SR = "navigate_to_sr";
  public static final String NAVIGATE_FROM_SR = "navigate_from_sr";
  public static final String ORDERS = "orders";
  public static final String ORDER = "order";
  public static final String PATTERNS = "patterns";
  public static final String ORDERID = "orderid";
  public static final String  PRIMITIVE_ID = "id";
  public static final String ITER = "iter";
  public static final String PATTERNTYPEFILTERS = "patternTypeFilters";
  public static final String PTF_TORETURN  = "typesToReturn";
  public static final String PTF_TONOTRETURN = "typesToNotReturn";
  public static final String PTF_ISNOTPREF = "isNotReturnPreferred";
  public static final String PTF_LINKFILTERINGMODE = "filterLinksOn";
  /**
   * The three link filtering mode values; "owner" and "elements" also equal OWNER and ELEMENTS
   * further down.
   */
  public static final String PTF_LFM_BOTH = "both";
  public static final String PTF_LFM_OWNER = "owner";
  public static final String PTF_LFM_ELEMENTS = "elements";
  public static final String PATTERNFLAGS = "patternFlags";
  public static final String WITH_GHOST_OBJECTS = "with_ghost_objects";
  public static final String WITH_SYNTHESIS = "with_synthesis";
  public static final String SELECT_SYNTHESIS = "select_synthesis";
  public static final String ENABLE_MONO_SIW ="enable_mono_sixw" ;
  public static final String WITH_SYNTHESIS_HIERARCHICAL = "with_synthesis_hierarchical";
  public static final String WITH_SYNTHESIS_ATTRIBUTE = "with_synthesis_attribute";
  /**
   * PTFLGS_PATTERN_FLAGS equals GLOBAL_FLAGS ("flags") and PTFLGS_RETURN_MATCHES equals
   * RETURN_MATCHES ("returnMatches"), so each pair reads the same key wherever it is used.
   */
  public static final String PTFLGS_PATTERN_FLAGS = "flags";
  public static final String PTFLGS_RETURN_PATHS = "returnPaths";
  public static final String PTFLGS_RETURN_MATCHES= "returnMatches";
  public static final String GLOBAL_FLAGS= "flags";
  public static final String RETURN_MATCHES = "returnMatches";
  public static final String COUNT_CV_CALLS = "countCVcalls";
  public static final String COUNTS_ONLY = "countsOnly";
  public static final String ATTRIBUTES = "attributes";
  /**
   * Fixed-size list from Arrays.asList: add and remove throw UnsupportedOperationException, so
   * code that needs more attributes must copy it first.
   */
  public static final List<String> DEFAULT_ATTRIBUTES = Arrays.asList(new String[] {"ds6w:label",
      "ds6w:type", "ds6w:businessType"});
  public static final String FILE_ATTRIBUTES = "fileAttributes";
  /**
   * Built from the enum's lowercase names, giving "icon" and "thumbnail_2d"; this depends on
   * SelectFileEnum.toString, so changing that method changes these defaults, and the list is
   * fixed-size too.
   */
  public static final List<String> DEFAULT_FILE_ATTRIBUTES = Arrays.asList(new String[] {SelectFileEnum.ICON.toString(),
      SelectFileEnum.THUMBNAIL_2D.toString()});
  public static final List<String> THB_ATTRIBUTES = Arrays.asList(new String[] {  "preview_url", "type_icon_url"});
  public static final String SECURITY_CONTEXT = "SecurityContext";
  public static final String TENANT = "tenant";
  public static final String FILTER = "filter";
  public static final String REL_TYPE = "rel_type";
  public static final String REL_ATTRS = "rel_attrs";
  public static final String BO_TYPE = "bo_type";
  public static final String BO_ATTRS = "bo_attrs";
  public static final String ROLE = "role";
  public static final String SEMANTICS = "semantics";
  public static final String SR_ID = "sr_id";
  public static final String APP_INDEX = "app_index";
  public static final String VERSION = "version";
  public static final String LABEL = "label";
  public static final String NAV_MODE_NO_STOP = "stop_at_bo";
  public static final String NAV_MODE_NO_STOP_DEST = "stop_at_destination";
  public static final String NAV_MODE_NO_STOP_ORI = "stop_at_origin";
  public static final String NAV_MODE_STOP_AT_REL = "stop_at_rel";
  public static final String NAV_MODE_RETURN_REL = "return_rel";
  /**
   * Direction values; the _REL variants are the same words joined to "rel" with no separator, e.g.
   * "to" becomes "torel".
   */
  public static final String NAV_DIRECTION_TO = "to";
  public static final String NAV_DIRECTION_FROM = "from";
  public static final String NAV_DIRECTION_TO_REL = "torel";
  public static final String NAV_DIRECTION_FROM_REL = "fromrel";
  public static final String NAV_TO_SR_MODE_PATH = "path";
  public static final String NAV_TO_SR_MODE_LAST = "last";
  public static final String NAV_TO_SR_MODE_FIRST = "first";
  public static final String NAV_FROM_SR_BEGIN_WITH = "starts";
  public static final String NAV_FROM_SR_ENDS_WITH = "ends";
  public static final String NAV_FROM_SR_CONTAINS = "contains";
  public static final String NAV_FROM_SR_UNEXISTANT = "zfxdzfwsdaddafqzagfrkggkaezea";
  public static final String NAV_SR_DEFAULT_TYPE = "SemanticRelation";
  /**
   * Single-character tokens, kept as String rather than char so they concatenate directly into
   * query text.
   */
  public static final String OPEN_CURLY = "{";
  public static final String CLOSE_CURLY = "}";
  public static final String AROBASE = "@";
  public static final String OPEN_PARENTHESIS = "(";
  public static final String CLOSE_PARENTHESIS = ")";
  public static final String COLON = ":";
  public static final String QUOTES = "\"";
  public static final String SLASH = "/";
  /**
   * Operator tokens carry a space on each side, so "a" + OR_OPERATOR + "b" yields "a OR b" with no
   * extra separators; adding spaces around them would double the spacing.
   */
  public static final String OR_OPERATOR = " OR ";
  public static final String BOR_OPERATOR = " BOR ";
  public static final String AND_OPERATOR = " AND ";
  public static final String SPLIT_OPERATOR = " SPLIT ";
  public static final String BEFORE1_OPERATOR = " BEFORE/1 ";
  /**
   * The dotted name "hit_meta.pattern.expr" has PATTERN_REC_META, "pattern", as its middle part.
   */
  public static final String PATTERN_REC_PARAM = "hit_meta.pattern.expr";
  public static final String PATTERN_REC_META = "pattern";
  public static final String PHYSICALID = "physicalid";
  public static final String GHOST = "ghost";
  public static final String ELEMENTS = "elements";
  public static final String MATCHES = "matches";
  public static final String PRIMITIVE = "primitive";
  public static final String PATHS = "paths";
  public static final String OUTPUTS = "outputs";
  public static final String INPUT_OBJECT = "input_object";
  public static final String RESULT = "result";
  public static final String OWNER = "owner";
  public static final String COUNT = "count";
  public static final String FACETS = "facets";
  
}
