package com.lanvebex.cv.query;

import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.cv.query.expand.ExpandProcessorJSON;
import com.lanvebex.federated_search.Tag6wParser;
import com.lanvebex.federated_search.search_utils.answer.HitFacet;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.federated_search.utils.CloudviewUtils;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SynthesisCategory;
import com.exalead.searchapi.xmlv10.client.SynthesisCategoryGroup;
import com.matrixone.search.index.impl.IndexingUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper for Handling synthesis & Facet & Tag6W
 */
public class Tag6wProcessor extends Tag6wParser {

	private Hit currnetHit; // active hit

	/**
	 * @param isMono6W
	 *            only the ds6w vocabulary is allowed for tags
	 * @param allowedVocabs
	 *            allowed vocabularies when not mono6w
	 */
	public Tag6wProcessor(boolean isMono6W, Set<String> allowedVocabs) {
		// In mono-6W mode the caller's allowedVocabs are ignored and only ds6w is passed to the
		// parser.
		super(allowedVocabsForTags(isMono6W, allowedVocabs).toArray(new String[] {}));
		this.isMono6W = isMono6W;
	}

	private static Collection<String> allowedVocabsForTags(boolean isMono6W,Set<String> allowedVocabs){
		if (isMono6W) {
			return  Arrays.asList("ds6w");
		}
		return allowedVocabs;
	}

	@Override
	protected void reset() {
		// The active hit is dropped as well, so a later parse never reads the meta of an earlier
		// hit.
		super.reset();
		this.currnetHit = null;
	}

	// --- Handle Synthesis + Facet Configuration

	/**
	 * True if only the ds6w vocabulary is used for tags
	 */
	public final boolean isMono6W;

	/**
	 * Clear the FacetHandler context
	 * 
	 * @return this
	 */
	public Tag6wProcessor clear() {
		// Filters and flags go back to their field defaults, except isExcludeRealFacets, which
		// keeps its last value.
		reset();
		this.includedSynthesis = Collections.emptyList();
		this.excludedSynthesis = Collections.emptyList();
		this.isHierarchicalSynthesis = false;
		this.isDateAsTimestamp = true;
		return this;
	}

	private List<String> includedSynthesis = Collections.emptyList();

	/**
	 * Set included tag for synthesis
	 * 
	 * @param list
	 *            included tags
	 * @return this
	 */
	public Tag6wProcessor withIncludedSyntesis(List<String> list) {
		this.includedSynthesis = CollectionUtils.nonNullList(list);
		return this;
	}

	private List<String> excludedSynthesis = Collections.emptyList();

	/**
	 * Set excluded tag for synthesis
	 * 
	 * @param list
	 *            excluded tags
	 * @return this
	 */
	public Tag6wProcessor withExcludedSyntesis(List<String> list) {
		this.excludedSynthesis = CollectionUtils.nonNullList(list);
		return this;
	}

	private boolean isExcludeRealFacets = true;

	/**
	 * Include/Exclude Real Facet
	 * 
	 * @param isRealFacets
	 *            whether real facets are included in the final JSON response
	 * @return this
	 */
	public Tag6wProcessor withRealFacets(boolean isRealFacets) {
		// The flag is stored inverted. True means real-typed facets are left out of parseAnswer
		// output, unless mono-6W.
		this.isExcludeRealFacets = !isRealFacets;
		return this;
	}

	private boolean isDateAsTimestamp = true;

	/**
	 * If Date must be interpreted as timestamp (ie 2016/08/10 will be interpreted ... or only date is matched.
	 * 
	 * @param isDateAsTimestamp
	 *            if date must be interpreted as timestamp
	 * @return this
	 */
	public Tag6wProcessor withDateAsTimestamp(boolean isDateAsTimestamp) {
		this.isDateAsTimestamp = isDateAsTimestamp;
		return this;
	}

	private boolean isHierarchicalSynthesis = false;

	/**
	 * if hierarchical synthesis must be force to true
	 * 
	 * @param isHierarchicalSynthesis
	 * @return this
	 */
	public Tag6wProcessor withHierarchicalSynthesis(boolean isHierarchicalSynthesis) {
		this.isHierarchicalSynthesis = isHierarchicalSynthesis;
		return this;
	}

	// --- Unescape functions
	@Override
	protected String unescapeTag(String value) {
		return IndexingUtils.unEscapeSlash(value);
	}

	@Override
	protected String unescapeObj(String value) {
		return IndexingUtils.unEscapeSlash(value);
	}

	/**
	 * Apply translation over the raw values
	 * 
	 * @param values
	 *            the list of all translations fields
	 * @param value
	 *            the given value to translate
	 * @return the translated value or raw value
	 */
	protected final String convert(List<String> values, String value) {
		// This reads the hit set by parseHit. Outside parseHit, currnetHit is null after reset.
		return convert(values, currnetHit, value);
	}

	protected final String translate(List<String> values, Collection<String> rawValues) {
		// The raw values are copied into a new list before they reach the overridable translate.
		return translate(values, currnetHit, new ArrayList<String>(rawValues));
	}

	// ---------------- Override these functions
	
	/**
	 * Apply translation over the raw values
	 * 
	 * @param values
	 *            the list of all translations fields
	 * @param hit
	 *            the current hit
	 * @param value
	 *            the given value to translate
	 * @return the translated value or raw value
	 */
	public String convert(List<String> values, Hit hit, String value) {
		// The default performs no translation and returns the raw value.
		return value;
	}

	public String translate(List<String> values, Hit hit, List<String> rawValues) {
		// The default returns null. Subclasses supply translations per hit.
		return null;
	}


	// ----------------------------------------- FACET ----------------------------------
	//
	public Map<String, JSONHit.HitAttribute> parseHit(Hit hit, ExpandProcessorJSON.JSONHit jsonhit) {

		try {
			// The hit is set before parsing so the overridden processSixwTag can read its date
			// meta. The finally block clears it even when parsing fails.
			this.currnetHit = hit;
			List<AbstractMap.SimpleImmutableEntry<String, JSONHit.HitAttribute>> result = new ArrayList<AbstractMap.SimpleImmutableEntry<String, JSONHit.HitAttribute>>();
			for (CategoryGroup group : hit.getCategoryGroups()) {
				super.parseCategory(result, CATEGORY_HANDLER, group.getRoot(), group.getCategories(),
						new Interpreter<Category, AbstractMap.SimpleImmutableEntry<String, JSONHit.HitAttribute>>() {
							public AbstractMap.SimpleImmutableEntry<String, JSONHit.HitAttribute> processSixwTag(Category category, String[] tags, String tag, String type, String[] values, String[] translateValues) {
								// Unlike the JSONHit overload, date ranges are kept here and
								// translations go straight to addFacet.
								return pair(tags, jsonhit.addFacet(StringUtils.join("/", tags), type, tag, Arrays.asList(values), Arrays.asList(translateValues)));
							}
						});

			}
			return asMap(result);
		} finally {
			reset();
		}
	}
	
	public Map<String, JSONHit.HitAttribute> parseHit(Hit hit, final JSONHit jsonhit) {
		try {
			this.currnetHit = hit;
			List<AbstractMap.SimpleImmutableEntry<String, JSONHit.HitAttribute>> result = new ArrayList<AbstractMap.SimpleImmutableEntry<String, JSONHit.HitAttribute>>();
			for (CategoryGroup group : hit.getCategoryGroups()) {
				super.parseCategory(result, CATEGORY_HANDLER, group.getRoot(), group.getCategories(),
						new Interpreter<Category, AbstractMap.SimpleImmutableEntry<String, JSONHit.HitAttribute>>() {
							public AbstractMap.SimpleImmutableEntry<String, JSONHit.HitAttribute> processSixwTag(Category category, String[] tags, String tag, String type, String[] values, String[] translateValues) {
								
								JSONHit.HitAttribute facet = null;

								// Date-range tags produce no facet, and pair still records their
								// tags with a null attribute.
								if (!type.equalsIgnoreCase("daterange"))
									facet = jsonhit.addFacet(StringUtils.join("/", tags), type, tag, Arrays.asList(values));
									
								// Display values are set only when translations exist, so facets
								// without them keep just their raw values.
								if(facet !=null && translateValues!=null && translateValues.length>0) {
									facet.setDispValue(Arrays.asList(translateValues));
								}
					
								return pair(tags, facet);
							}
						});

			}
			return asMap(result);
		} finally {
			reset();
		}
	}

	
	/**
	 * Fill JSON answer with facet 
	 * 
	 * @param queryAnswer
	 *            answer JSON object
	 * @param rootSearchAnswer
	 *            the root answer
	 */
	public Map<String, HitFacet> parseAnswer(SearchAnswer rootSearchAnswer, JSONAnswer queryAnswer) {
		// No hit is set here, so date tags skip the timestamp rewrite in processSixwTag.
		try {
			// fill facet
			List<AbstractMap.SimpleImmutableEntry<String, HitFacet>> result = new ArrayList<AbstractMap.SimpleImmutableEntry<String, HitFacet>>();
			for (CategoryGroup group : rootSearchAnswer.getCategoryGroups()) {
				super.parseCategory(result, CATEGORY_HANDLER, group.getRoot(), group.getCategories(),
						new Interpreter<Category, AbstractMap.SimpleImmutableEntry<String, HitFacet>>() {
							public AbstractMap.SimpleImmutableEntry<String, HitFacet> processSixwTag(Category category, String[] tags, String tag, String type, String[] values, String[] translateValues) {
								
								HitFacet facet= null;
								// fill answer real facet only if not exclude [ MONO_6W = false and REAL_facet && excludeFacet]
								if (isMono6W || !type.equalsIgnoreCase("real") || !isExcludeRealFacets) {
									facet = queryAnswer.addFacet(StringUtils.join("/", tags), type, tag, Arrays.asList(values), category.getHitCount(), category.getInfos());
								}
								
								if(facet !=null && translateValues!=null && translateValues.length>0) {
									facet.setDispValue(Arrays.asList(translateValues));
								}
					
								return pair(tags, facet);
							}
						});

			}
			return asMap(result);
		}

		finally {
			reset();
		}
	}

	// --------------------------------------- Synthesis --------------------------------
	/**
	 * Fill the facet list considering synthesis category group
	 * 
	 * @param facets
	 *            facet list to be filled
	 * @param group
	 *            the current synthesis group
	 */
	public List<HitFacet> fillSynthesisCategory(List<HitFacet> facets, SynthesisCategoryGroup group) {
		// This also runs without an active hit, so dates are not rewritten to timestamps. Each
		// facet takes the category count, with 0 as its last count.
		try {
			// fill Synthesis
			return super.parseCategory(facets, SYNTHESIS_CATEGORY_HANDLER, group.getRoot(), group.getCategories(),
					new Interpreter<SynthesisCategory, HitFacet>() {
						public HitFacet processSixwTag(SynthesisCategory category, String[] tags, String tag, String type, String[] values, String[] translateValues) {
							
							HitFacet facet = new HitFacet( StringUtils.join("/", tags), type, tag, Arrays.asList(values), category.getCount(), 0L);
							
							if(facet !=null && translateValues!=null && translateValues.length>0) {
								facet.setDispValue(Arrays.asList(translateValues));
							}
								
							return facet;
							
						}
					});
		} finally {
			reset();
		}
	}

	/**
	 * Filter tags according to the synthesis configuration and handle dates as timestamps
	 */
	@Override
	public <CategoryImpl, Result> Result processSixwTag(CategoryHandler<CategoryImpl> handler, Interpreter<CategoryImpl, Result> sixw_process, CategoryImpl category, final String[] tags, String tag, String type,
			String[] value, String[] translateValues) {

		// Categories with children are skipped unless hierarchical synthesis is forced, so by
		// default only leaves yield facets.
		if (!CollectionUtils.isEmpty(handler.categoryChildren(category)) && !isHierarchicalSynthesis)
			return null;

		// AVOID EMPTY TAGS
		if (tags.length == 0)
			return null;

		String fullTagName = StringUtils.join("/", tags);

		// The last tag segment names the hit meta that holds the timestamp.
		String topTag = tags[tags.length - 1];

		// ---------------------------- EXCLUDED SYNTHESIS FILTER------------------
		
		for (String ee : excludedSynthesis)
			if (fullTagName.endsWith(ee)) {
				return null;
			}
		// ------------------- INCLUDED SYNTHESIS FILTER ------------------------------
		boolean validSixw = CollectionUtils.isEmpty(includedSynthesis);

		for (String ff : includedSynthesis)
			if (fullTagName.endsWith(ff)) {
				validSixw = true;
				break;
			}
		// ---------------- GO ON ----------------------
		if (!validSixw)
			return null;

		// ------------------ what is the type of this object

		if (currnetHit != null && "date".equalsIgnoreCase(type) && this.isDateAsTimestamp) {
			// -------------- FOR DATE: process as timestamp search ---------------------------

			if( value.length!=3) { // manage only the date have the yearMatch/MonthMatch;dayMatch format.
				return null;
			}
		

			// The meta is looked up under the escaped form of the last tag segment.
			String timestampSearch = CloudviewUtils.getMeta(currnetHit, CloudViewName.escapeFieldName(topTag));
			if(StringUtils.isNullOrBlank(timestampSearch)) {
				// Without that meta, the three original values and their translations are kept,
				// still under the tag "implicit".
				return super.processSixwTag(handler, sixw_process, category, tags,"implicit", "date", value,translateValues);
			}
			// With the meta, its single timestamp replaces the values and the translations are
			// emptied.
			return super.processSixwTag(handler, sixw_process, category, tags, "implicit", "date", new String[] { timestampSearch },new String[] {});

		} else {
			// ----------------- DEFAULT ---------------------------
			return super.processSixwTag(handler, sixw_process, category, tags, tag, type, value,translateValues);
		}
	}


}
