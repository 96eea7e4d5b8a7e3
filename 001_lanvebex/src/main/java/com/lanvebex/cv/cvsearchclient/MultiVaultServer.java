/*
 * Merges the search answers returned by several servers into one result and orders their hits.
 * mergeAndSortAnswers adds each answer's match and hit counts, infos and stats into the instance
 * fields. It folds same-named category groups through CatGroup and same-id categories through Cat,
 * then sorts all hits with sortHits. Every call adds to the same fields, so the getters report
 * totals over all calls made on one instance. The static helpers pick a grouping key for a
 * Connection and regroup nested connection lists under those keys.
 */
package com.lanvebex.cv.cvsearchclient;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.cv.query.utils.SortQuery;
import com.exalead.searchapi.client.results.Hierarchical2DFacet;
import com.exalead.searchapi.client.results.MultiDimensionFacet;
import com.exalead.searchapi.xmlv10.client.AggregationFunction;
import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.CategoryGroupInfo;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.Topic;
import com.exalead.searchapi.xmlv10.client.results.fleaimpl.CategoryGroupImpl;
import com.matrixone.search.index.config.Connection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalLong;

import org.slf4j.Logger;

public class MultiVaultServer {
  private static final Logger logger = Log.logger(HASearchClient.class);

  public static final String MULTIVAULT_DEDUP_QUERY = "multivault_dedup";

  /**
   * Both dedup queries share the name MULTIVAULT_DEDUP_QUERY and the UQL type, and differ only in
   * their query text.
   */
  public static SingleQuery QUERY_DISTINCT =
      new SingleQuery(MULTIVAULT_DEDUP_QUERY, QueryType.UQL, "availability:multibgStandardDistinct");

  public static SingleQuery QUERY_DUP = new SingleQuery(MULTIVAULT_DEDUP_QUERY, QueryType.UQL, "#all");

  /**
   * Receives the merged groups only at the end of mergeAndSortAnswers, through addAll, so a second
   * call appends more groups instead of merging with the first call's groups.
   */
  private Collection<CategoryGroup> catGroup;
  private int nbOfMatches;
  private int nbOfHits;
  private Map<String, String> infos;
  /**
   * Public and final, but its contents change: mergeMapsOfString writes each answer's stats into
   * it in place.
   */
  public final Map<String, String> stats;

  public MultiVaultServer() {
    catGroup = new ArrayList<>();
    nbOfMatches = 0;
    nbOfHits = 0;
    infos = new HashMap<>();
    stats = new HashMap<>();
  }

  /**
   * Answers are handled in list order: counts, groups, infos, stats and hits of each answer are
   * folded in before the next one. The hits come back as one list, sorted by sortHits. Example:
   * answer A has groups "type" and "owner", answer B has "type" and "date"; the result has "type"
   * with both answers' categories merged, plus "owner" and "date".
   */
  public List<Hit> mergeAndSortAnswers(final List<SearchAnswer> answers, final List<SortQuery.SortElement> sorts) {

    final List<Hit> allHits = new ArrayList<>();
    List<CatGroup> finalAllCatgroup = new ArrayList<>();

    for (final SearchAnswer answer : answers) {
      // The long counts are narrowed to int by the compound assignment, so sums past
      // Integer.MAX_VALUE wrap around.
      nbOfMatches += answer.getNumberOfMatches();
      nbOfHits += answer.getNumberOfRetrievableHits();

      // While nothing has been collected yet, each CategoryGroupImpl of this answer becomes a new
      // CatGroup with no name check. Two same-named groups in one such answer stay separate.
      // Groups of any other class are skipped, so an answer with none leaves the next answer in
      // this branch too.
      if (finalAllCatgroup.isEmpty()) {
        for (final CategoryGroup g : answer.getCategoryGroups()) {
          if (g instanceof CategoryGroupImpl) {
            CategoryGroupImpl aux = (CategoryGroupImpl) g;
            finalAllCatgroup.add(new CatGroup(aux));
          }
        }
      } else {
        // For a later answer, a group is merged into every collected CatGroup with an equal name,
        // because the loop does not stop at the first match. A new CatGroup is added only when no
        // name matches and the group is a CategoryGroupImpl.
        for (final CategoryGroup catg : answer.getCategoryGroups()) {
          boolean found = false;
          logger.trace("[mergeAndSortAnswers] merge a new CategoryGroup : " + catg.getName());
          for (CatGroup arrayCatG : finalAllCatgroup) {
            if (arrayCatG.getName().equals(catg.getName())) {
              found = true;
              arrayCatG.mergeCategoryGroup(catg);
            }
          }
          if (!found) {
            if (catg instanceof CategoryGroupImpl) {
              CategoryGroupImpl aux = (CategoryGroupImpl) catg;
              finalAllCatgroup.add(new CatGroup(aux));
            }
          }
        }
      }

      // putIfAbsent keeps the first answer's value for each key. "estimated" is the exception: it
      // becomes "true" once any answer reports true, and a later false cannot reset it.
      for (Map.Entry<String, String> entry : answer.getInfos().entrySet()) {
        infos.putIfAbsent(entry.getKey(), entry.getValue());
        if (entry.getKey().equals("estimated") && Boolean.parseBoolean(entry.getValue()) == true) {
          infos.put("estimated", "true");
        }
      }
      // Overwritten on every answer with the running totals, so after the loop these hold the sums
      // over all answers merged so far.
      infos.put("nhits", "" + nbOfHits);
      infos.put("nmatches", "" + nbOfMatches);
      // Numeric stats are summed and other stats are joined with commas (see mergeMapsOfString).
      mergeMapsOfString(this.stats, answer.getStats());

      // Add hits
      for (final Hit hit : answer.getHits()) {
        // Hits are appended in answer order. List.sort is stable, so hits that compare equal keep
        // this order.
        allHits.add(hit);
      }
    }

    // Add the merged category groups to the response
    catGroup.addAll(finalAllCatgroup);

    // Sort the hits
    sortHits(allHits, sorts);

    return allHits;
  }

  /**
   * Sorts the given list in place and returns that same list. Each sort element is tried in turn,
   * and the first non-zero result decides. With no sort elements, hits are ordered by score with
   * the lower score first.
   */
  public static List<Hit> sortHits(List<Hit> allHits, final List<SortQuery.SortElement> sorts) {
    allHits.sort(new Comparator<Hit>() {
      @Override
      public int compare(Hit t1, Hit t2) {
        if (sorts.isEmpty()) {
          // Default sort is on score
          if (t1.getScore() < t2.getScore())
            return -1;
          if (t1.getScore() == t2.getScore())
            return 0;
          return 1;
        }

        for (final SortQuery.SortElement s : sorts) {
          // For an asc element, a greater value returns asc (1) and goes later. For any other
          // order the signs swap and a greater value goes first. Example: asc on values 3 and 5
          // returns desc (-1), so 3 comes first.
          int asc = 1;
          int desc = -1;
          switch (s.order) {
          case asc:
            asc = 1;
            desc = -1;
            break;
          default:
            asc = -1;
            desc = 1;
            break;
          }

          // A type-based comparison happens only when both hits carry the meta. The type is taken
          // from the first hit's meta alone.
          if (t1.getMeta(s.meta) != null && t2.getMeta(s.meta) != null) {
            Meta t1Meta = t1.getMeta(s.meta);
            Meta t2Meta = t2.getMeta(s.meta);

            switch (t1Meta.getType()) {
            case LONG:
              // Multi-valued longs are compared by their maximum. Example: values [2, 9] against
              // [5] compares 9 with 5. With asc this returns 1 and the second hit goes first. If
              // only one array is non-empty, that hit goes first whatever the order. If both are
              // empty, the switch breaks and the next sort element decides.
              OptionalLong oll1 = Arrays.stream(t1Meta.getLongValues()).max();
              OptionalLong oll2 = Arrays.stream(t2Meta.getLongValues()).max();
              if (oll1.isPresent() && oll2.isPresent()) {
                if (oll1.getAsLong() < oll2.getAsLong())
                  return desc;
                if (oll1.getAsLong() > oll2.getAsLong())
                  return asc;
              } else if (oll1.isPresent())
                return -1;
              else if (oll2.isPresent())
                return 1;
              break;
            case DOUBLE:
              // Same rule as LONG, but on doubles: the maximum of each hit's values decides, and
              // an empty array sorts after a non-empty one.
              OptionalDouble oll1d = Arrays.stream(t1Meta.getDoubleValues()).max();
              OptionalDouble oll2d = Arrays.stream(t2Meta.getDoubleValues()).max();
              if (oll1d.isPresent() && oll2d.isPresent()) {
                if (oll1d.getAsDouble() < oll2d.getAsDouble())
                  return desc;
                if (oll1d.getAsDouble() > oll2d.getAsDouble())
                  return asc;
              } else if (oll1d.isPresent())
                return -1;
              else if (oll2d.isPresent())
                return 1;
              break;
            case STRING:
            case TEXT:
              // String comparison
              int compare = t1Meta.getStringValue().compareToIgnoreCase(t2Meta.getStringValue());
              if (compare != 0) {
                return compare * asc;
              }
              break;
            case BINARY:
              // First we calculate the max of each value and store it
              int t1Size = t1Meta.getValues().size();
              int t2Size = t2Meta.getValues().size();
              // Only the first min(t1Size, t2Size) values are paired; extra values on the longer
              // side never count. Bytes are signed, so a byte with the high bit set counts as
              // negative.
              int size = t1Size > t2Size ? t2Size : t1Size;
              for (int i = 0; i < size; i++) {
                byte[] t1Binaries = ((MetaValue) t1Meta.getValues().get(i)).getBytesValue();
                byte[] t2Binaries = ((MetaValue) t2Meta.getValues().get(i)).getBytesValue();
                byte mt1 = Byte.MIN_VALUE;
                byte mt2 = Byte.MIN_VALUE;
                for (int j = 0; j < t1Binaries.length; j++) {
                  mt1 = t1Binaries[j] > mt1 ? t1Binaries[j] : mt1;
                }
                for (int j = 0; j < t2Binaries.length; j++) {
                  mt2 = t2Binaries[j] > mt2 ? t2Binaries[j] : mt2;
                }
                // Equal maxima pass to the next value pair. If every pair ties, the switch breaks
                // and the next sort element decides. Example: maxima 10 and 5 under asc return 1.
                if (mt1 == mt2)
                  continue;
                return mt1 > mt2 ? asc : desc;
              }
              break;
            default:
              // Any other meta type is compared through its string value, exactly as STRING and
              // TEXT are.
              int compare2 = t1Meta.getStringValue().compareToIgnoreCase(t2Meta.getStringValue());
              if (compare2 != 0) {
                return compare2 * asc;
              }
              break;
            }
          } else if (t1.getMeta(s.meta) != null) {
            // When only one hit carries the meta, that hit goes first with fixed signs, ignoring
            // the element's order.
            return -1;
          } else if (t2.getMeta(s.meta) != null) {
            return 1;
          } else {
            // When neither hit has this meta, the next sort element decides.
            continue;
          }
        }
        // All sort elements tied or were absent on both sides, so the stable sort keeps merge
        // order.
        return 0;
      }
    });
    return allHits;
  }

  @SuppressWarnings("unused")
  public class Cat implements Category, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The first Category seen for this id; title, id and infos come from it alone, not from later
     * merged categories.
     */
    Category category;
    private long count;
    /**
     * Children keyed by category id. Being a HashMap, it gives no fixed order to getCategories.
     */
    private final Map<String, Cat> categoryList;

    public Cat(Category category) {
      this.category = category;
      // Starts from the first category's own count, then wraps its children recursively through
      // mergeCategories.
      this.count = this.category.getHitCount();
      this.categoryList = new HashMap<>();
      mergeCategories(category.getCategories());
    }

    public void mergeCategory(final Category c) {
      logger.trace("[mergeCategory] Added " + c.getHitCount() + " to " + this.getTitle());
      // Only the count and the children of c are taken; its title and infos are ignored. Example:
      // counts 4 and 7 merged give 11.
      this.count += c.getHitCount();
      mergeCategories(c.getCategories());
    }

    public void mergeCategories(List<Category> cs) {
      for (final Category c : cs) {
        logger.trace("[mergeCategories] Category id : " + c.getId());
        // A known id is merged recursively into its existing Cat; a new id gets a new Cat. So
        // duplicate ids within one list are merged as well.
        if (this.categoryList.containsKey(c.getId())) {
          this.categoryList.get(c.getId()).mergeCategory(c);
        } else {
          final Cat newCat = new Cat(c);
          this.categoryList.put(c.getId(), newCat);
        }
      }
    }

    public int getCount() {
      // Narrowed from long, so a count beyond int range wraps.
      return (int) count;
    }

    @Override
    public long getHitCount() {
      return count;
    }

    public long getScore() {
      throw new UnsupportedOperationException();
    }

    public Topic.State getState() {
      throw new UnsupportedOperationException();
    }

    public String getZapId() {
      throw new UnsupportedOperationException();
    }

    public String getPath() {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getTitle() {
      return category.getTitle();
    }

    @Override
    public String getId() {
      return category.getId();
    }

    public String getData() {
      throw new UnsupportedOperationException();
    }

    public long getNbClippedChildren() {
      throw new UnsupportedOperationException();
    }

    public Category getParent() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> getInfos() {
      return category.getInfos();
    }

    @Override
    public List<Category> getCategories() {
      // Builds a fresh list on each call, in HashMap iteration order rather than source order.
      List<Category> cs = new ArrayList<>();
      cs.addAll(categoryList.values());
      return cs;
    }

    public long getLongAggregationValue(String function) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public long getLongAggregationValue(int index) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public double getDoubleAggregationValue(String function) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public double getDoubleAggregationValue(int index) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public String getStringAggregationValue(String function) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public String getStringAggregationValue(int index) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public int getDepthFromGroupRoot() {
      throw new UnsupportedOperationException();
    }

  }

  @SuppressWarnings("unused")
  public class CatGroup implements CategoryGroup {
    private final Map<String, Cat> categoryList;
    private final CategoryGroup group;

    public CatGroup(CategoryGroup group) {
      this.group = group;
      this.categoryList = new HashMap<>();
      // The constructor's own group is merged at once, so the new CatGroup already holds its
      // categories.
      mergeCategoryGroup(group);
    }

    @Override
    public List<Category> getCategories() {
      List<Category> cs = new ArrayList<>();
      cs.addAll(categoryList.values());
      return cs;
    }

    public void mergeCategoryGroup(final CategoryGroup cg) {
      // Does not compare group names. The caller matches names before calling.
      for (final Category category : cg.getCategories()) {
        logger.trace("[mergeCategoryGroup] Category id : " + category.getId());
        if (this.categoryList.containsKey(category.getId())) {
          this.categoryList.get(category.getId()).mergeCategory(category);
        } else {
          final Cat newCat = new Cat(category);
          this.categoryList.put(category.getId(), newCat);
        }
      }
    }

    @Override
    public String getName() {
      return group.getName();
    }

    @Override
    public String getRoot() {
      return group.getRoot();
    }

    public Iterable<Category> getCategoryTree() {
      throw new UnsupportedOperationException();
    }

    @Deprecated
    public Iterator<Category> categoryTreeIterator() {
      throw new UnsupportedOperationException();
    }

    public Iterable<Category> getLeafCategories() {
      throw new UnsupportedOperationException();
    }

    @Deprecated
    public Iterator<Category> leafCategoriesIterator() {
      throw new UnsupportedOperationException();
    }

    public List<AggregationFunction> getAggregationFunctions() {
      throw new UnsupportedOperationException();
    }

    public Long getCount() {
      throw new UnsupportedOperationException();
    }

    public Long getGlobalCount() {
      throw new UnsupportedOperationException();
    }

    public Long getNbClippedCategories() {
      throw new UnsupportedOperationException();
    }

    public Long getTotalClippedCategories() {
      throw new UnsupportedOperationException();
    }

    public long getLongAggregationValue(String function) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public long getLongAggregationValue(int index) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public double getDoubleAggregationValue(String function) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public double getDoubleAggregationValue(int index) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public String getStringAggregationValue(String function) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public String getStringAggregationValue(int index) throws SearchClientException {
      throw new UnsupportedOperationException();
    }

    public boolean isRefinable() {
      throw new UnsupportedOperationException();
    }

    public Hierarchical2DFacet asHierarchical2DFacet() throws IllegalStateException {
      throw new UnsupportedOperationException();
    }

    public MultiDimensionFacet asMultiDimensionFacet() throws IllegalStateException {
      throw new UnsupportedOperationException();
    }

    public Object additionalFacetData() {
      throw new UnsupportedOperationException();
    }

    public String getRefinementPolicy() {
      throw new UnsupportedOperationException();
    }

    public String getType() {
      throw new UnsupportedOperationException();
    }

    public List<CategoryGroupInfo> getCategoryGroupInfos() {
      throw new UnsupportedOperationException();
    }
  }

  /** @return the catGroup */
  public Collection<CategoryGroup> getCatGroup() {
    return catGroup;
  }

  /** @return the nbOfMatches */
  public int getNbOfMatches() {
    return nbOfMatches;
  }

  /** @return the nbOfHits */
  public int getNbOfHits() {
    return nbOfHits;
  }

  /** @return the infos */
  public Map<String, String> getInfos() {
    return infos;
  }

  /**
   * Merges stepMap into mergedMap in place and returns mergedMap. When both values parse as
   * doubles they are summed and stored with Double.toString, so "3" then "4" gives "7.0". The
   * first value of a key is stored exactly as given. If either value fails to parse, the values
   * are joined with a comma, so "a" then "b" gives "a,b".
   */
  private static Map<String, String> mergeMapsOfString(final Map<String, String> mergedMap,
      final Map<String, String> stepMap) {
    for (final String key : stepMap.keySet()) {
      try {
        // Null values are skipped, so a key whose only values are null never appears in mergedMap.
        if (stepMap.get(key) == null)
          continue;

        final Double d = Double.parseDouble(stepMap.get(key));
        if (mergedMap.containsKey(key)) {
          // A non-numeric earlier value throws here as well and goes to the comma join. Example:
          // "a,b" then "5" gives "a,b,5".
          final Double originalTimes = Double.parseDouble(mergedMap.get(key));
          final Double addedTimes = originalTimes + d;
          mergedMap.put(key, Double.toString(addedTimes));
        } else {
          mergedMap.put(key, stepMap.get(key));
        }
      } catch (final NumberFormatException e) {
        logger.trace("Stat {} is not numeric, will process as string : {} ! ", key, stepMap.get(key));
        if (mergedMap.containsKey(key)) {
          mergedMap.put(key, mergedMap.get(key) + "," + stepMap.get(key));
        } else {
          mergedMap.put(key, stepMap.get(key));
        }
      }
    }
    return mergedMap;
  }

  /**
   * Returns the key corresponding to the given {@link Connection} in the multi-vault map.
   *
   * @param cnx - {@link Connection} used for searching to extract the key
   * @return the collabspace server group of the connection if set and not empty, else its vault
   *         server group
   */
  public static String getKeyOfSXIConnectionInMultiVaultMap(final Connection cnx){
    if (cnx.getCollabSpaceServerGroup() != null && !cnx.getCollabSpaceServerGroup().isEmpty()) {
      return cnx.getCollabSpaceServerGroup();
    } else {
      return cnx.getVaultServerGroup();
    }
  }

  /**
   * Transform lists of lists of connections into a map grouping each distinct {@link Connection} by its key
   *
   * @param cnxPerCs - map of keys to lists of {@link Connection} lists
   * @return map of each key of {@link Connection} into a list of them
   */
  public static Map<String, List<Connection>> convertGetDefaultConnection(Map<String, List<List<Connection>>> cnxPerCs){
    // The outer map keys are not kept: each connection is filed under its own key from
    // getKeyOfSXIConnectionInMultiVaultMap. A connection found in several lists, by List.contains
    // and so by equals, is added only once, at its first occurrence. The order across slices
    // follows the iteration order of the input map.
    Map<String, List<Connection>> convert = new HashMap<>();
    List<Connection> alreadyIn = new ArrayList<>();
    for (Map.Entry<String, List<List<Connection>>> sliceCfg : cnxPerCs.entrySet()){
      for (List<Connection> cnxs : sliceCfg.getValue()){
        for (Connection oneCnx: cnxs) {
          if (alreadyIn.contains(oneCnx)) continue;
          String key = getKeyOfSXIConnectionInMultiVaultMap(oneCnx);
          logger.trace("[convertGetDefaultConnection] Find new connection from vaultGroup : {}", oneCnx.getVaultServerGroup());
          logger.trace("[convertGetDefaultConnection] Connection info : {} : {}", oneCnx.getHost(), oneCnx.getSearchPort());
          convert.putIfAbsent(key, new ArrayList<>());
          convert.get(key).add(oneCnx);
          alreadyIn.add(oneCnx);
        }
      }
    }
    return convert;
  }
}
