/*
 * Turns search-engine hits into JSON hits and appends each one to the shared jsonAnswer inherited
 * from SearchProcessor, using security callbacks that sort hits into read-allowed, show-only or
 * denied. The constructor reads every selection option from the query builder once, including
 * per-attribute exclusion flags. Read hits get the requested files, snippets, synthesis and
 * attributes. Show-only hits get just the 2D thumbnail and the configured show-only attributes,
 * and denied hits add a delete marker. Hits must all be added before postProcessAnswer runs,
 * because it fills facets and counts and then writes file URLs back into hits by index; close
 * releases the file backend.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.SecurityConfig;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.files.FileBackendFunctor;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.files.FileTypeURL;
import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.cv.query.Tag6wProcessor;
import com.lanvebex.cv.query.Unit;
import com.lanvebex.cv.query.utils.RefineQuery;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.federated_search.search_utils.answer.SearchAnswerConstant;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.search.index.helper.CrossServiceLinkNavigation;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.Text;
import com.exalead.searchapi.xmlv10.client.TextCut;
import com.exalead.searchapi.xmlv10.client.TextSeg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class is given to search engine as a fn to process answers <br>
 * It feeds each processed hit to a JSONAnswer object<br>
 */
public class SearchProcessorImpl extends SearchProcessor implements SecurityProcessor {
	protected static final Logger logger = Log.logger(SearchProcessorImpl.class);
	
	private final List<String> selectSynthesis;
	private final List<String> selectExcludeSynthesis;
	private final List<String> selectAttr;
	private final List<String> selectSnippets;
	/**
	 * Parallel to selectAttr: entry i is true when attribute i also appears in
	 * selectExcludeSynthesis.
	 */
	private final List<Boolean> isAttrReadExclude;
	/**
	 * Parallel to SecurityConfig.showOnlyAttributes(), built the same way as isAttrReadExclude.
	 */
	private final List<Boolean> isAttrShowExclude;
	private final List<String> selectCSL;
	private final List<String> selectUOM;
	/**
	 * The one file type requested for show-only hits, so they carry a 2D thumbnail and no other
	 * files.
	 */
	private static final List<FileType> SELECT_FILE_SHOW = Arrays.asList(FileType.getFCSFileType(SelectFileEnum.THUMBNAIL_2D.toString()));
	private final List<FileType> selectFile;  // select thumbnail or files in hits
	
	/**
	 * Attribute names whose last hit value becomes the hit's sort key, in this order.
	 */
	final List<String> orderAttrLst; // sort hit if attr for ordering
	protected final boolean with_synthesis;  
	protected final boolean with_synthesis_attribute; // return attr value as synthesis & remove it for simple attr list
	protected final boolean with_synthesis_hierarchical;
	private final boolean with_synthesis_excluded_only;
	private final boolean is_exclude_real_facets;
	protected final boolean unescape_slashes_in_attribute_values;
	
	private final Unit unit; // unit conversion helper utility
	private final Tag6wProcessor sixwProcessor; // 6w helper utility
	
	int nbHit = 0;
	private final FileBackend fileBackend;


	/*
	 * init tag6w processor & other stuff here (attr to return, ...)
	 */
	public SearchProcessorImpl( final CVServletParam cvServletParam, final SearchQueryBuilderLight searchQueryBuilderLight, final FileBackend fileBackend) {
		super(cvServletParam);

		this.fileBackend = fileBackend;

		this.selectSynthesis = searchQueryBuilderLight.getSelectSynthesis();
		this.selectExcludeSynthesis = searchQueryBuilderLight.getSelectExcludeSynthesis();
		this.selectAttr = searchQueryBuilderLight.getSelectAttr();
		this.with_synthesis_excluded_only = searchQueryBuilderLight.withExcludeSynthesisOnly();
		// Index i of each flag list matches index i of its candidate list, which the attribute
		// loop in addSynthesisOrSimpleAttribute relies on.
		this.isAttrReadExclude = SearchProcessorImpl.buildExcludeList(this.selectAttr, this.selectExcludeSynthesis);
		this.isAttrShowExclude = SearchProcessorImpl.buildExcludeList(SecurityConfig.showOnlyAttributes(), this.selectExcludeSynthesis);
		this.unescape_slashes_in_attribute_values = searchQueryBuilderLight.unescapeSlashesInAttributeValues();

		this.selectSnippets = searchQueryBuilderLight.getSelectSnippets();
		
		this.selectFile = searchQueryBuilderLight.getSelectFile();
		
		this.selectCSL = searchQueryBuilderLight.getSelectCSL();
		this.selectUOM = searchQueryBuilderLight.getSelectUOM();

		this.orderAttrLst = searchQueryBuilderLight.getMultiOrderAttr();
		// The locale is passed only when NLS is requested; otherwise both helpers get null.
		this.unit = cvServletParam.newUnitConverter(searchQueryBuilderLight.getSelectUnit(), searchQueryBuilderLight.withNLS() ? searchQueryBuilderLight.getLocale() : null);
		this.sixwProcessor = cvServletParam.newTag6wProcessor(searchQueryBuilderLight.getSelectUnit(), searchQueryBuilderLight.withNLS() ? searchQueryBuilderLight.getLocale() : null, searchQueryBuilderLight.isMono6W());
		this.with_synthesis = searchQueryBuilderLight.withSynthesis();
		this.with_synthesis_attribute = searchQueryBuilderLight.withSynthesisAttribute();
		this.with_synthesis_hierarchical = searchQueryBuilderLight.withSynthesisHierarchical();
		this.is_exclude_real_facets = searchQueryBuilderLight.isExcludeRealFacets();
	}

	

	/**
	 * Marks each candidate true if it equals any entry of list, keeping candidate order and
	 * length, so a null list gives all false; candidates must not be null. Example: candidates [a,
	 * b, c] with list [b] gives [false, true, false].
	 */
	private static List<Boolean> buildExcludeList(final List<String> candidates, final List<String> list) {
		final List<Boolean> result = new ArrayList<Boolean>();
		for(final String item : candidates) {
			boolean toBeExcluded = false;
			if(list != null) {
				for(final String toExclude : list) {
					if(item.equals(toExclude)) {
						toBeExcluded = true;
						break;
					}
				}
			}
			result.add(toBeExcluded);
		}
		assert(candidates.size() == result.size());
		return result;
	}

	
	/**
	 * With no sorters the engine score becomes a single integer sort key. Otherwise each sorter
	 * adds its type and value to two parallel lists that are passed to addSort together; a sorter
	 * whose last value is null is left out, making both lists shorter.
	 */
	protected void addSort(final List<String> sorters, final Hit hit, final JSONHit jsonhit) {
		final List<String> datamodel = new ArrayList<String>();
		final List<String> data = new ArrayList<String>();
		if (CollectionUtils.isEmpty(sorters)) {
			// there is no attributes to sort on hits so use exalead score
			jsonhit.addSort("integer", Long.toString(hit.getScore()));
			return;
		}
		for (String order : sorters) {
			/*
			 * use last value encountered
			 */
			if(order == null) {
				// A null sorter name or a missing meta ends the method before jsonhit.addSort, so
				// the hit gets no sort keys at all, even ones already gathered.
				return;
			}
			MetaValue val=null;
			final Meta exaAttributesForSorters = hit.getMeta(CloudViewName.escapeFieldName(order));
			if(exaAttributesForSorters == null)
				return;
			else {
				// For a multi-valued attribute only the last value counts.
				val = (MetaValue) CollectionUtils.last(exaAttributesForSorters.getValues());
			}
			if (val != null) {
				String type = getDataModelType(order, val.getType().toString());
				String dataS = val.getStringValue();
				datamodel.add(type);
				data.add(dataS);
			}
		}
		jsonhit.addSort(datamodel, data);
	}
	
	

	@SuppressWarnings("unchecked")
	protected void addCSLS(final List<String> selectCSL, final Hit next, final JSONHit jsonHit) {
		// get csl (special treatment else dump as others)
		for (String linkDefName : selectCSL) {
			// The meta name is derived from the link definition name by the other CloudViewName
			// class; hits without that meta are skipped.
			Meta csl = next.getMeta(com.lanvebex.misc.CloudViewName.linktypetometa(linkDefName));
			if (csl != null) {
				String value = csl.getStringValue();
				if (!StringUtils.isNullOrEmpty(value)) {
					// The parse result is cast through List<?> to the parsed-link element type,
					// which is why the method suppresses unchecked warnings.
					List<CrossServiceLinkNavigation.ParsedCrossServiceLink> parsedCsls = (List<CrossServiceLinkNavigation.ParsedCrossServiceLink>) (List<?>) CrossServiceLinkNavigation.parseCvResult(value);
					for (CrossServiceLinkNavigation.ParsedCrossServiceLink oneLink : parsedCsls) {
						// A link with parse errors is logged and dropped, while the other links
						// from the same value are still added.
						if (oneLink.errors != null && !oneLink.errors.isEmpty()) {
							logger.warn("Error when parsing CSLs : {}" , oneLink.errors);
						} else {
							JSONHit.CSL addedCSL = new JSONHit.CSL(oneLink.link.getUri(), oneLink.link.getLinkType(), oneLink.link.getLinkId());
							addedCSL.appdata = oneLink.link.getAppData();
							addedCSL.service = oneLink.link.getService();
							addedCSL.attributes.putAll(oneLink.link.getAttributes());
							jsonHit.addCSL(addedCSL);
						}
					}
				}
			}
		}
	}

	/**
	 * Business-object and relation hits are treated alike: read access builds a full hit and
	 * show-only access builds a reduced one.
	 */
	@Override
	public void addYesBoHit(Hit helper) {
		this.addYesReadHit(helper);
	}

	@Override
	public void addYesRelHit(Hit helper) {
		this.addYesReadHit(helper);
	}

	@Override
	public void addShowOnlyBoHit(Hit helper) {
		this.addYesShowHit(helper);
	}

	@Override
	public void addShowOnlyRelHit(Hit helper) {
		this.addYesShowHit(helper);
	}

	/**
	 * Denied hits read no data and add the shared DELETE constant in place of a built JSONHit.
	 */
	protected void addNo() {
		jsonAnswer.addHit(SearchAnswerConstant.JSONHIT.DELETE);
	}
	
	@Override
	public void addNoBoHit(Hit next) {
		this.addNo();
	}

	@Override
	public void addNoRelHit(Hit next) {
		this.addNo();
	}

	/**
	 * The id comes from the physicalid meta; without it the hit has no resource id.
	 */
	private static void addResourceID(final Hit next, final JSONHit jsonHit) {
		final Meta resourceIDMeta = next.getMeta("physicalid");
		if (resourceIDMeta != null) {
			jsonHit.addResourceID(resourceIDMeta.getStringValue());
		}
	}

	/**
	 * Nothing is written to jsonHit here: the backend records the hit under the current jsonAnswer
	 * hit count, which matches the position the hit takes when it is added at the end of
	 * addYesReadHit or addYesShowHit, and postProcessThumbnail later writes URLs to that position.
	 */
	private void addIconAndFile(final Hit next, final JSONHit jsonHit, final Collection<FileType> selectFiles) {
		if(this.fileBackend != null) {
			this.fileBackend.add(next, jsonAnswer.getNbHit(), selectFiles);
		}
	}

	/**
	 * Each requested unit of measure found on the hit is added as an attribute of type uom;
	 * missing or empty values are skipped.
	 */
	protected void addUOMs(final List<String> selectUOM, final Hit next, final JSONHit jsonHit) {
		// get uom 
		for (String oneUOM : selectUOM) {
			Meta uom = next.getMeta(com.lanvebex.misc.CloudViewName.uomtometa(oneUOM));
			if (uom != null) {
				String value = uom.getStringValue();
				if (!StringUtils.isNullOrEmpty(value)) {
					jsonHit.addAttribute(oneUOM, "uom", value);
				}
			}
		}
	}
	
	/**
	 * When synthesis attributes are enabled, the 6w processor first sends the hit's synthesis and
	 * returns the names it covered; each remaining attribute that is not excluded is then added
	 * value by value after unit conversion.
	 */
	private void addSynthesisOrSimpleAttribute(final Hit next, final JSONHit jsonHit, final List<String> selectSynthesis,
			final List<String> attrs, final List<Boolean> isAttrExclude) {
		Map<String, ?> synthesisReceived = Collections.emptyMap();
			
		if (this.with_synthesis_attribute) {
			// sixwProcessor is shared with processDS6W, so clear() drops the previous settings
			// before each hit is configured.
			synthesisReceived = this.sixwProcessor.clear().withHierarchicalSynthesis(this.with_synthesis_hierarchical)
				.withExcludedSyntesis(this.with_synthesis_excluded_only? Collections.emptyList() : this.selectExcludeSynthesis)
				.withIncludedSyntesis(selectSynthesis)
				.parseHit(next, jsonHit);
		}

		// treat attributes of hit
		for (int i = 0; i < attrs.size(); i++) {
			// In excluded-only mode the flags are ignored and every attribute is considered.
			// Example: attrs [a, b] with flags [false, true] normally skips b, but keeps both in
			// that mode.
			if (! this.with_synthesis_excluded_only && isAttrExclude.get(i)) {
				continue;
			}

			final String attrName = attrs.get(i);
			if(synthesisReceived.containsKey(attrName)) {
				// already sent to client as synthesis, do not send it again as simple attribute
				continue;
			}
			
			final Meta exaAttributes = next.getMeta(CloudViewName.escapeFieldName(attrName));
			if (exaAttributes != null) {
				for(final MetaValue metaValue : exaAttributes.getValues()) {
					final String type = getDataModelType(attrName, metaValue.getType().toString());
					
					/*
					 * convert to the requested unit system
					 */
					final String[] value = this.unit.convert(attrName, metaValue.getStringValue(), next);
					if (this.unescape_slashes_in_attribute_values) {
						jsonHit.addAttribute(attrName, type, RefineQuery.unescapeSlash(value[0]), RefineQuery.unescapeSlash(value[1]));
					} else {
						jsonHit.addAttribute(attrName, type, value[0], value[1]);
					}
				}
			}
		} 
	}

	/**
	 * The show-only flag is written only when show-only records are enabled in SecurityConfig.
	 */
	private static void addShowOnly(final JSONHit jsonHit, final boolean show_only) {
		if (SecurityConfig.enableShowOnlyRecords()) {
			jsonHit.addShowOnly(show_only);
		}
	}
	
	/**
	 * Only TEXT values of the selected snippet metas are used, each becoming its own snippet; cuts
	 * add a cut marker and segments add their text.
	 */
	private static void addSnippets(final Hit next, final JSONHit jsonHit, final List<String> selectSnippets) {
		if (selectSnippets == null) {
			return;
		}	
		for (final String snippetName : selectSnippets) {
			final Meta exaSnippets = next.getMeta(CloudViewName.escapeFieldName(snippetName));
			if (exaSnippets == null) {
				continue;
			}
			
			for(final MetaValue metaValue : exaSnippets.getValues()) {
				if (metaValue.getType() != Meta.MetaType.TEXT) continue;

				JSONHit.HitAttribute attrSnippet = jsonHit.addSnippet(snippetName);
				final List<Text> textValue = metaValue.getTextValue();  // matched words
				
				for (final Text t : textValue) {
					if (t instanceof TextCut)
						attrSnippet.addTextCut();
					if (t instanceof TextSeg) {
						// strip private-use marker characters; single latin letters are not highlighted
						String content = StringUtils.safeString(((TextSeg) t).getContent());
						// Characters U+E001 to U+E005 are removed before the highlight check. A
						// highlighted segment stays highlighted if it is longer than one character
						// or is not made only of Latin letters, so "a" is shown unhighlighted
						// while "ab" and "1" keep their highlight.
						content = content.replaceAll("[\uE001-\uE005]", "");
						attrSnippet.addTextSeg(((TextSeg) t).isHighlighted() && (content.length() > 1 || 
								!content.matches("\\p{IsLatin}+")), content);
					}
				}
			}
		}
	}
	
	/**
	 * Fills the hit in a fixed order and adds it to jsonAnswer last, after addIconAndFile has
	 * registered its index, then returns it.
	 */
	public JSONHit addYesReadHit(final Hit next) {
		JSONHit jsonHit = new JSONHit();
		// add id 
		addResourceID(next, jsonHit);
		// not showOnly result
		addShowOnly(jsonHit, false);
		// add both icon & file path
		addIconAndFile(next, jsonHit, selectFile);
		// add snippets
		addSnippets(next, jsonHit, selectSnippets);
		// add attrs
		addSynthesisOrSimpleAttribute(next, jsonHit, selectSynthesis, selectAttr, isAttrReadExclude);
		// add sorters
		addSort(orderAttrLst, next, jsonHit);
		// add csls
		addCSLS(selectCSL, next, jsonHit);
		// add uoms
		addUOMs(selectUOM, next, jsonHit);
		
		this.jsonAnswer.addHit(jsonHit);
		return jsonHit;
	}

	/**
	 * Same steps as addYesReadHit, except the show-only attribute list serves as both the
	 * synthesis include list and the attribute list, and only the thumbnail is requested.
	 */
	public JSONHit addYesShowHit(final Hit next) {
		JSONHit jsonHit = new JSONHit();
		// add id 
		addResourceID(next, jsonHit);
		// showOnly result
		addShowOnly(jsonHit, true);
		// add thumbnail only
		addIconAndFile(next, jsonHit, SELECT_FILE_SHOW);
		// add snippets
		addSnippets(next, jsonHit, selectSnippets);
		// add show only attrs
		addSynthesisOrSimpleAttribute(next, jsonHit, SecurityConfig.showOnlyAttributes(), SecurityConfig.showOnlyAttributes(), isAttrShowExclude);
		// add sorters
		addSort(orderAttrLst, next, jsonHit);
		// add csls
		addCSLS(selectCSL, next, jsonHit);
		// add uoms
		addUOMs(selectUOM, next, jsonHit);
		
		this.jsonAnswer.addHit(jsonHit);
		return jsonHit;
	}
	

	private void processInfos(final SearchAnswer answer) {
		// A missing estimated entry parses to false; nresults is the number of hits already in
		// jsonAnswer.
		this.jsonAnswer.infos.estimated = Boolean.parseBoolean((String) answer.getInfos().get("estimated"));
		this.jsonAnswer.infos.nhits = answer.getNumberOfRetrievableHits();
		this.jsonAnswer.infos.nmatches = answer.getNumberOfMatches();
		this.jsonAnswer.infos.nresults = this.jsonAnswer.getNbHit();
	}

	private void processDS6W(final SearchAnswer answer) throws CVServletException {
		this.cvServletParam.timer.start(Timer.Event.DS6W_FACET);
		// Uses the full exclusion list even in excluded-only mode, and adds real facets unless the
		// query excludes them; the work is timed as the DS6W_FACET event.
		this.sixwProcessor.clear().withHierarchicalSynthesis(this.with_synthesis_hierarchical)
			.withExcludedSyntesis(this.selectExcludeSynthesis)
			.withIncludedSyntesis(this.selectSynthesis)
			.withRealFacets(! this.is_exclude_real_facets)
			.parseAnswer(answer, this.jsonAnswer);
		this.cvServletParam.timer.stop(Timer.Event.DS6W_FACET);
	}
	
	private void postProcessThumbnail() {
		if(this.fileBackend != null) {
			// The backend calls process with the index each hit registered in addIconAndFile. A 2D
			// thumbnail or an icon URL goes to its own field, and any other file type becomes a
			// string attribute named after the type. timeout does nothing, so hits whose URLs do
			// not arrive keep none.
			this.fileBackend.compute(new ArrayList<>(), new FileBackendFunctor() {		
				@Override
				public void process(int i, FileTypeURL fileType) {
					JSONHit hit = jsonAnswer.getHit(i);
					if (fileType.matchesWith(SelectFileEnum.THUMBNAIL_2D)) {
						hit.addThumbnail2D(fileType.getURL());
					}
					else if (fileType.matchesWith(SelectFileEnum.ICON)) {
						hit.addIcon(fileType.getURL());
					} else {
						hit.addAttribute(fileType.getTypeName(), "string", fileType.getURL());
					}
				}
				
				@Override
				public void timeout() {
				}
			});
		}
	}

	/**
	 * One answer to process here
	 */
	@Override
	public void postProcessAnswer(final SearchAnswer answer) throws CVServletException {
		// Facets come first, then counts, then file URLs, and only after every hit has been added.
		this.processDS6W(answer);
		this.processInfos(answer);
		this.postProcessThumbnail();
	}
	
	@Override
	public void close() {
		// Releases the file backend when one was given.
		if(this.fileBackend != null) {
			this.fileBackend.close();
		}
	}
}
