/*
 * Turns the hits and paths of an expand answer into a streamed JSON response. Each accepted
 * business object or relation hit becomes a JSONHit holding its selected metas, facets, bounding
 * box, child count and, for business objects only, file URLs, while extra infos gather PGP and
 * material overloads keyed by path. Each processBuffer call resolves pending file URLs, writes the
 * buffered hits and the reduced paths, then the overloads and icon groups, and resets the
 * per-batch state. All of it goes inside one "results" array that is opened on the first write and
 * ended by close(), which then appends the facets, so close() must come after the last batch.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.files.FileBackendFunctor;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.files.FileTypeURL;
import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.cv.query.expand.cv_query_builder.option.Select;
import com.lanvebex.cv.query.expand.query_param.expand.SynthesisMode;
import com.lanvebex.cv.query.utils.RefineQuery;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.search_utils.answer.HitFacet;
import com.lanvebex.federated_search.search_utils.answer.JSONHit.HitAttribute;
import com.lanvebex.federated_search.search_utils.answer.SearchAnswerWriter;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.expandapi.FleaExpandAnswerParser;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.exalead.searchapi.xmlv10.client.SynthesisCategoryGroup;

import jakarta.json.stream.JsonGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Uses the timer, fileBackend, fileResolver, sixwProcessor, unit and pathBuffer fields and the
 * isNoHit and clearPathBuffer methods of ExpandProcessor.
 */
public class ExpandProcessorJSON extends ExpandProcessor implements AutoCloseable {

	private static final Logger logger = Log.logger(ExpandProcessorJSON.class);
	/**
	 * Character 4 is the digit slot, so boundingBox2JSON rewrites it in a local copy to read metas
	 * bbox0 to bbox5.
	 */
	private static final StringBuilder boundingBoxMeta = new StringBuilder("bbox0");
	private static final StringBuilder nbChildrenMeta = new StringBuilder("nbchildren");

	/**
	 * One output hit: an ordered list of attributes plus an optional six-value bounding box and
	 * child count, written as a single JSON object.
	 */
	public static final class JSONHit {
		private String[] boundingBox = null;
		private String nbChildren = null;
		private final List<HitAttribute> attributes;

		public JSONHit() {
			attributes = new ArrayList<>();
		}

		public HitAttribute addAttribute(String name, String value) {
			HitAttribute attribute = new HitAttribute();
			attribute.name = name;
			attribute.setValue(value);
			// ArrayList.add always returns true, so the new attribute is what comes back.
			return attributes.add(attribute) ? attribute : null;
		}

		public HitAttribute addFacet(String name, String type, String field, List<String> values,
				List<String> displayvalues) {
			HitAttribute attribute = new HitAttribute();
			attribute.name = name;
			attribute.type = type;
			attribute.field = field;
			attribute.setValue(values);
			attribute.setDispValue(displayvalues);
			return attributes.add(attribute) ? attribute : null;
		}

		public void setBoundingBox(String[] bbox) {
			this.boundingBox = bbox;
		}

		public void setNbChildren(String nbChildren) {
			this.nbChildren = nbChildren;
		}

		/**
		 * Writes the attributes array, then "boundingbox" with min from entries 0 to 2 and max
		 * from entries 3 to 5, then "nbchildren"; each optional part is left out while null, and
		 * boundingBoxMeta lookups always pass six entries.
		 */
		public void write(JsonGenerator jsonGen) {
			jsonGen.writeStartObject();
			jsonGen.writeStartArray("attributes");
			for (HitAttribute attr : attributes) {
				SearchAnswerWriter.writeAttribute(jsonGen, attr);
			}
			jsonGen.writeEnd();
			if (boundingBox != null) {
				jsonGen.writeStartObject("boundingbox");
				jsonGen.writeStartArray("min");
				jsonGen.write(boundingBox[0]);
				jsonGen.write(boundingBox[1]);
				jsonGen.write(boundingBox[2]);
				jsonGen.writeEnd(); // array min
				jsonGen.writeStartArray("max");
				jsonGen.write(boundingBox[3]);
				jsonGen.write(boundingBox[4]);
				jsonGen.write(boundingBox[5]);
				jsonGen.writeEnd(); // array max
				jsonGen.writeEnd(); // bbox
			}
			if (nbChildren != null) {
				jsonGen.write("nbchildren", nbChildren);
			}
			jsonGen.writeEnd(); // hit
		}
	}

	/**
	 * The response generator is fetched lazily from the output parameter, so nothing is written
	 * until the first hit, path or status arrives.
	 */
	private final static class ExpandJsonGenerator {
		private JsonGenerator jsonGen;
		private HttpOutputParam outputParam;

		ExpandJsonGenerator(HttpOutputParam outputParam) {
			this.outputParam = outputParam;
		}

		/**
		 * Opens the results array once; every writer below calls it first so no object lands
		 * outside the array.
		 */
		private void checkResult() {
			if (jsonGen == null) {
				jsonGen = outputParam.getJsonGen();
				jsonGen.writeStartArray("results");
			}
		}

		void writeHit(JSONHit hit) {
			checkResult();
			hit.write(jsonGen);
		}

		/**
		 * Writes only the first pathLength ids. Version 2 gives
		 * {"path":{"did":[...],"maybe":true}} with maybe only when set; any other version gives
		 * {"path":[...]}. Example: ids 7,3,9,4 with pathLength 3 and version 1 write
		 * {"path":[7,3,9]}.
		 */
		void writePath(FleaExpandAnswerParser.Path path, int pathLength, int outputVersion) {
			checkResult();
			int[] fullPath = path.getPath();
			if (outputVersion == 2) {
				this.jsonGen.writeStartObject();
				this.jsonGen.writeStartObject("path");
				this.jsonGen.writeStartArray("did");

				for (int i = 0; i < pathLength; ++i) {
					int index = fullPath[i];
					this.jsonGen.write(index);
				}

				this.jsonGen.writeEnd();
				if (path.getMaybe()) {
					this.jsonGen.write("maybe", true);
				}

				this.jsonGen.writeEnd();
				this.jsonGen.writeEnd();
			} else {
				this.jsonGen.writeStartObject();
				this.jsonGen.writeStartArray("path");

				for (int i = 0; i < pathLength; ++i) {
					int index = fullPath[i];
					this.jsonGen.write(index);
				}

				this.jsonGen.writeEnd().writeEnd();
			}
		}

		/**
		 * Writes nothing when no path carries a connection, and then the materials set is not
		 * written either. Otherwise one object holds a materials array, each material wrapping the
		 * attributes of its extra-info hit, followed by one array per path key listing connection,
		 * material and connection attributes.
		 */
		void writeMaterialOverLoad(Map<String, List<MaterialOverloadUtils.Connection>> material_path_attribute_buffer,
				Set<String> materials, Map<String, Hit> extraInfosPhyIdToHit) {
			checkResult();
			if (material_path_attribute_buffer == null || material_path_attribute_buffer.isEmpty()) {
				return;
			}
			jsonGen.writeStartObject();
			jsonGen.writeStartObject("material_overload");
			/* write the materials material/ attributes */
			jsonGen.writeStartArray("materials");
			for (String material : materials) {
				jsonGen.writeStartObject();
				jsonGen.writeStartObject(material);
				MaterialOverloadUtils.writeAttrsToJsonGen(MaterialOverloadUtils.MaterialAttribute.values(),
						extraInfosPhyIdToHit.get(material), jsonGen);
				jsonGen.writeEnd();
				jsonGen.writeEnd();
			}
			jsonGen.writeEnd();
			/* Paths connection material */
			for (Map.Entry<String, List<MaterialOverloadUtils.Connection>> e : material_path_attribute_buffer
					.entrySet()) {
				jsonGen.writeStartArray(e.getKey());
				for (MaterialOverloadUtils.Connection connection : e.getValue()) {
					jsonGen.writeStartObject();
					jsonGen.write("connection", connection.connectionPhyID);
					jsonGen.write("material", connection.materialPhyID);
					MaterialOverloadUtils.writeAttrsToJsonGen(MaterialOverloadUtils.ConnectionAttribute.values(),
							extraInfosPhyIdToHit.get(connection.connectionPhyID), jsonGen);
					jsonGen.writeEnd();
				}
				jsonGen.writeEnd();
			}
			jsonGen.writeEnd();
			jsonGen.writeEnd();
		}

		/**
		 * One object per path under pgp_overload maps each selected attribute name to its value;
		 * null or empty keys are skipped.
		 */
		void writePGP(Map<String, List<ExtraInfosAttribute>> pgp_path_attribute_buffer) {
			checkResult();
			if (pgp_path_attribute_buffer == null || pgp_path_attribute_buffer.isEmpty()) {
				return;
			}
			jsonGen.writeStartObject();
			jsonGen.writeStartObject("pgp_overload");
			for (Map.Entry<String, List<ExtraInfosAttribute>> e : pgp_path_attribute_buffer.entrySet()) {
				if (StringUtils.isNullOrEmpty(e.getKey())) {
					continue;
				}
				jsonGen.writeStartObject(e.getKey());
				for (ExtraInfosAttribute attri : e.getValue()) {
					jsonGen.write(attri.name, attri.value);
				}
				jsonGen.writeEnd();
			}
			jsonGen.writeEnd();
			jsonGen.writeEnd();
		}

		/**
		 * Each group becomes an object with its ids written as strings plus the icon and 2D
		 * thumbnail URLs, a URL left out when blank; groups without ids are skipped.
		 */
		void writeIconThumbnail(Collection<IconDefaultThumbnail> values) {
			checkResult();
			jsonGen.writeStartObject();
			jsonGen.writeStartArray("icon__default_thumbnail_2d");
			for (IconDefaultThumbnail v : values) {
				if (v.did.isEmpty()) {
					continue;
				}
				jsonGen.writeStartObject();
				jsonGen.writeStartArray("did");
				for (Long did : v.did) {
					jsonGen.write(String.valueOf(did));
				}
				jsonGen.writeEnd();
				if (!StringUtils.isNullOrBlank(v.icon)) {
					jsonGen.write("icon", v.icon);
				}
				if (!StringUtils.isNullOrBlank(v.thumbnail)) {
					jsonGen.write("thumbnail_2d", v.thumbnail);
				}
				jsonGen.writeEnd();
			}
			jsonGen.writeEnd();
			jsonGen.writeEnd();
		}

		/**
		 * Emitted by processAndWriteWarnings once a file URL lookup has timed out.
		 */
		void WriteFCSURLStatus() {
			checkResult();
			jsonGen.writeStartObject();
			jsonGen.write("WARNING_fcsURLs", "Failed to retrieve some URLs (CGRs or Thumbnails or ...) from the FCS");
			jsonGen.writeEnd();
		}

		void writeExpandTooLarge() {
			checkResult();
			jsonGen.writeStartObject();
			jsonGen.write("status", "This expand is too large");
			jsonGen.writeEnd();
		}

		void writeExpandLargerThan() {
			checkResult();
			jsonGen.writeStartObject();
			jsonGen.write("status", "EXPAND_WAS_CUT_MAX_OUTPUT_PATHS");
			jsonGen.writeEnd();
		}

		/**
		 * checkResult runs first so that, with no output at all, an empty results array is still
		 * opened before it is ended; the facets follow the array.
		 */
		void closeResultAndFacet(Collection<HitFacet> facetList) {
			checkResult();
			assert jsonGen != null;
			jsonGen.writeEnd();
			SearchAnswerWriter.writeFacets(jsonGen, facetList);
		}

	}

	/**
	 * Collects the ids of business objects sharing the same icon and 2D thumbnail URL pair.
	 */
	private static final class IconDefaultThumbnail {
		final ArrayList<Long> did = new ArrayList<>();
		final String icon, thumbnail;

		IconDefaultThumbnail(String icon, String thumbnail) {
			this.icon = icon;
			this.thumbnail = thumbnail;
		}
	}

	private static final class ExtraInfosAttribute {
		final String name, value;

		ExtraInfosAttribute(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * Business object hits in arrival order; each position matches the index passed to
	 * fileBackend.add, which the URL callback in processBuffer uses to find the hit.
	 */
	private final List<JSONHit> jsonHitBoBuffer = new ArrayList<>();
	/**
	 * Relation hits; they never receive file URLs.
	 */
	private final List<JSONHit> jsonHitRelBuffer = new ArrayList<>();
	/**
	 * Filled only when items are post-processed, keyed by id so writePathBuffer emits each hit
	 * once, just before the first kept path reaching it. It is not cleared per batch in that mode,
	 * so a hit can wait for a path from a later batch; close() logs and drops what remains.
	 */
	private final Map<Long, JSONHit> jsonHitMap = new HashMap<>();

	/**
	 * Per batch: PGP attributes keyed by the raw comma-separated path string.
	 */
	private final Map<String, List<ExtraInfosAttribute>> pgpPathAttrBufffer = new HashMap<>();
	/**
	 * Per batch: connections keyed by the raw material path string, with materials holding the
	 * distinct material ids seen.
	 */
	private final Map<String, List<MaterialOverloadUtils.Connection>> materialPathAttrBufffer = new HashMap<>();
	private final Set<String> materials = new HashSet<>();
	// Store the extra infos to build the material_overload
	private final Map<String, Hit> extraInfosPhyIdToHit = new HashMap<>();
	/**
	 * Next index for fileBackend.add; advanced only when a file backend exists and reset to 0
	 * after each batch.
	 */
	private int indexBo = 0;
	/**
	 * Filled by processCategorySynthesis and written once by close().
	 */
	private List<HitFacet> facetList = new ArrayList<>();

	private final ExpandJsonGenerator expandJsonGenerator;
	private final int version;
	private final Select selectParam;

	public ExpandProcessorJSON(CVServletParam servlet, HttpOutputParam output, Select select, int version) {
		this.timer = servlet.timer;
		this.selectParam = select;
		this.version = version;
		this.expandJsonGenerator = new ExpandJsonGenerator(output);
	}

	protected String getDefaultFileURL(String type, Hit hit) {
		return null;
	}

	// *******************************************//
	// *************FILL JSON HIT BUFFER**********//
	// *******************************************//

	private void computedMeta2JSON(Hit hit, List<FileType> computeSelectBo, JSONHit jsonHit) {
		// The index links the later URL result back to this hit's slot in jsonHitBoBuffer, since
		// addYesBoHit appends the hit right after this call.
		if (fileBackend != null) {
			fileBackend.add(hit, indexBo++, computeSelectBo);
		}
		// Icon and 2D thumbnail URLs are not added to the hit but grouped, so each distinct pair
		// is written once with all its ids.
		if (FileType.matchesWith(selectParam.computeSelectBo, SelectFileEnum.ICON, SelectFileEnum.THUMBNAIL_2D)) {
			String iconUrl = fileResolver == null ? null : fileResolver.apply(SelectFileEnum.ICON.name(), hit);
			String t2dUrl = fileResolver == null ? null : fileResolver.apply(SelectFileEnum.THUMBNAIL_2D.name(), hit);
			if (StringUtils.isNullOrBlank(iconUrl) && StringUtils.isNullOrBlank(t2dUrl)) {
				// nothing to group when neither URL is present
				return;
			}
			// A missing URL contributes the text null to the key, so hits with the same icon and
			// no thumbnail share one group.
			IconDefaultThumbnail it = mapTypeIconThumbnail.get(iconUrl + '#' + t2dUrl);
			if (it == null) {
				mapTypeIconThumbnail.put(iconUrl + '#' + t2dUrl, it = new IconDefaultThumbnail(iconUrl, t2dUrl));
			}
			it.did.add(hit.getDid());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void meta2JSON(Hit hit, List<String> select, JSONHit jsonHit) {
		for (String attrName : select) {
			// Looked up by the escaped field name but stored under the name as selected; a missing
			// meta adds nothing.
			Meta meta = hit.getMeta(CloudViewName.escapeFieldName(attrName));

			if (meta == null)
				continue;

			// Each value becomes its own attribute with the same name, after unit conversion and
			// optional slash unescaping.
			for (MetaValue val : (List<MetaValue>) (List) meta.getValues()) {
				String conv = unit.convert(attrName, val.getStringValue());
				if (selectParam.unescape_slashes_in_attribute_values) {
					jsonHit.addAttribute(attrName, RefineQuery.unescapeSlash(conv));
				} else {
					jsonHit.addAttribute(attrName, conv);
				}
			}
		}
	}

	private void boundingBox2JSON(Hit hit, JSONHit jsonHit) {
		if (selectParam.withBoundingBox()) {
			// All six values are required: if any of bbox0 to bbox5 is missing the method returns
			// and the hit gets no bounding box.
			String[] array = new String[6];
			// Works on a copy so the shared static builder keeps its text.
			StringBuilder metaName = new StringBuilder(boundingBoxMeta);
			for (int i = 0; i < 6; ++i) {
				// Example: i = 3 turns the name into bbox3.
				metaName.setCharAt(4, Character.forDigit(i, 10));
				String val = CloudViewUtils.getMeta(hit, metaName.toString());
				if (val == null) {
					return;
				}
				array[i] = val;

			}
			jsonHit.setBoundingBox(array);
		}
	}

	private void nbchildren2JSON(Hit hit, JSONHit jsonHit) {
		if (selectParam.withNbChildren()) {
			String val = CloudViewUtils.getMeta(hit, nbChildrenMeta.toString());
			if (val == null) {
				return;
			}
			jsonHit.setNbChildren(val);
		}
	}

	/**
	 * Retrieve the facet synthesis from the expand answer
	 */
	private void facet2JSON(Hit hit, JSONHit jsonHit) {
		if (timer != null) {
			timer.start(Timer.Event.DS6W_FACET);
		}
		// Per-hit facet values are parsed only when facets were selected; the processor is cleared
		// first so settings from the previous call do not carry over.
		if (sixwProcessor != null && selectParam.selectFacet != null && !selectParam.selectFacet.isEmpty()) {
			sixwProcessor.clear().withHierarchicalSynthesis(selectParam.synthesisHierarchical)//
					.withIncludedSyntesis(selectParam.selectFacet)//
					.withExcludedSyntesis(null)//
					.parseHit(hit, jsonHit);
		}
		if (timer != null) {
			timer.stop(Timer.Event.DS6W_FACET);
		}

	}

	@Override
	protected void processCategorySynthesis(SynthesisCategoryGroup synthesisCategoryGroup) {
		// Returns before starting the timer when there is no processor; the later early returns
		// still stop it through the finally block.
		if (sixwProcessor == null) {
			return;
		}
		try {
			if (timer != null) {
				timer.start(Timer.Event.DS6W_FACET);
			}

			if (synthesisCategoryGroup == null) {
				return;
			}
			if (SynthesisMode.NONE.equals(selectParam.synthesisMode)) {
				return;
			}

			// Fills facetList, which close() writes after the results array.
			sixwProcessor.clear().withHierarchicalSynthesis(selectParam.synthesisHierarchical)//
					.withIncludedSyntesis(selectParam.selectFacet).withExcludedSyntesis(null)
					.fillSynthesisCategory(facetList, synthesisCategoryGroup);
		} finally {
			if (timer != null) {
				timer.stop(Timer.Event.DS6W_FACET);
			}
		}
	}

	// *******************************************//
	// *************WRITE HIT and PATH BUFFER*****//
	// *******************************************//

	private void writeHitBuffer(List<JSONHit> jsonBuffer) {
		for (JSONHit jsonHit : jsonBuffer) {
			expandJsonGenerator.writeHit(jsonHit);
		}
	}

	/**
	 * Walks the buffered paths in order, cutting each at its first id without a hit, rounding down
	 * to an odd length, skipping a path that is a prefix of the last written one, and optionally
	 * writing the hits along each kept path before the path itself.
	 */
	private void writePathBuffer(boolean doWriteHits, boolean doWritePath) {
		int[] previousPath = null;
		int previousLength = 0;
		for (FleaExpandAnswerParser.Path path : pathBuffer) {
			// <compute path offset> keep the path up to its first id without a hit
			int[] fullPath = path.getPath();
			int p = 0;
			while (p < fullPath.length && !isNoHit(String.valueOf(fullPath[p]))) {
				++p;
			}
			if (p == 0) {
				continue;
			}
			// Example: p = 4 gives 4 - 1 = 3, p = 5 gives 5 - 0 = 5, p = 1 gives 1.
			int pathLength = p - (p + 1) % 2; // round down to an odd length
			assert pathLength <= fullPath.length; // <end-compute path offset>

			boolean repeat = false;
			// <compute path repetition> search for repetitions of path for reduction
			if (previousPath != null && previousLength >= pathLength) {
				repeat = true;
				for (int i = 0; repeat && i < pathLength; ++i) {
					assert previousPath != null;
					repeat = previousPath[i] == fullPath[i];
				}
			} // <end-compute path repetition>
			if (repeat) {
				/*
				 * The current path is a prefix of the previous path, therefore it is skipped
				 */
				continue;
			}
			if (doWriteHits) {
				// <write hits> write the hits off the current path to the json file
				for (int i = 0; i < pathLength; ++i) {
					// Removing the hit from the map means it is written at most once, however many
					// paths pass through it.
					JSONHit hit = jsonHitMap.remove(Long.valueOf(fullPath[i]));
					if (hit == null) {
						continue;
					}
					expandJsonGenerator.writeHit(hit);
				} // <end-write hits>
			}
			if (doWritePath) {
				// write the path to the json file
				expandJsonGenerator.writePath(path, pathLength, version);
			}
			// Skipped paths leave these unchanged, so the comparison is always against the last
			// written path.
			previousLength = pathLength;
			previousPath = fullPath;
		}
	}

	/**
	 * Write pgp path overloads
	 */
	private void writePGP() {
		expandJsonGenerator.writePGP(pgpPathAttrBufffer);
		// Cleared so the next batch starts empty.
		pgpPathAttrBufffer.clear();
	}

	private void writeMaterial() {
		expandJsonGenerator.writeMaterialOverLoad(materialPathAttrBufffer, materials, extraInfosPhyIdToHit);
		// All three stores are cleared so each batch writes only its own materials and
		// connections.
		materialPathAttrBufffer.clear();
		materials.clear();
		extraInfosPhyIdToHit.clear();
	}

	/**
	 * Set to false by the timeout callback and not reset by this class, so once a lookup times out
	 * every later processAndWriteWarnings call writes the warning.
	 */
	final AtomicBoolean fcsURLStatus = new AtomicBoolean(true);

	@Override
	public void processAndWriteWarnings() {
		if (!fcsURLStatus.get()) {
			expandJsonGenerator.WriteFCSURLStatus();
		}
	}

	/**
	 * Icon groups keyed by icon URL, '#', and thumbnail URL; cleared after each batch.
	 */
	final Map<String, IconDefaultThumbnail> mapTypeIconThumbnail = new HashMap<>();

	// *******************************************//
	// *************WRITE HIT JSON FILE***********//
	// *******************************************//
	/**
	 * Fill the JSON buffer by retrieving CGR from hit
	 * 
	 * Write the expand result to the JSON httpOuputparam.
	 * 
	 * Reset the jsonHit buffer and the json hit map. Caution: we lose the reference
	 * to the hit
	 */
	@Override
	protected final void processBuffer() {

		// Finalize CGR and other FCS URLs
		fileBackend.compute(new ArrayList<>(), new FileBackendFunctor() {

			@Override
			public void timeout() {
				// Records the timeout so processAndWriteWarnings can report it.
				fcsURLStatus.set(false);
			}

			@Override
			public void process(int index, FileTypeURL url) {
				// The index is the one given to fileBackend.add, that is the hit's position in
				// jsonHitBoBuffer; a result without a URL adds nothing.
				JSONHit jsonHit = jsonHitBoBuffer.get(index);
				if (url.hasURL()) {
					jsonHit.addAttribute(url.getTypeName(), url.getURL());
				}
			}
		});

		try {
			if (timer != null) {
				timer.start(Timer.Event.WRITE_ANSWER);
			}
			// Without post-processing every buffered hit is written first, business objects then
			// relations, and paths carry only ids; with it, hits are written along the paths from
			// jsonHitMap and those on no kept path stay in the map.
			if (!CVServletConfig.expandPostProcessItems()) {
				// Expand was NOT post-processed
				writeHitBuffer(jsonHitBoBuffer);
				writeHitBuffer(jsonHitRelBuffer);
				writePathBuffer(false, true);
			} else {
				// Expand was post-processed
				writePathBuffer(true, true);
			}
			writePGP();
			writeMaterial();
			if (!mapTypeIconThumbnail.isEmpty()) {
				expandJsonGenerator.writeIconThumbnail(mapTypeIconThumbnail.values());
			}
		} finally {
			if (timer != null) {
				timer.stop(Timer.Event.WRITE_ANSWER);
			}
			// Reset runs even when writing fails, so the next batch never sees stale hits, groups
			// or indexes.
			mapTypeIconThumbnail.clear();
			jsonHitBoBuffer.clear();
			jsonHitRelBuffer.clear();
			// In post-process mode the map is kept so paths of later batches can still claim its
			// hits.
			if (!CVServletConfig.expandPostProcessItems()) {
				jsonHitMap.clear();
			}
			clearPathBuffer();
			indexBo = 0;
		}
	}

	@Override
	public void close() {
		try {
			if (timer != null) {
				timer.start(Timer.Event.PROCESS_HIT);
			}
			// Ends the results array and writes the facets; must follow the last processBuffer
			// call.
			expandJsonGenerator.closeResultAndFacet(facetList);
			if (fileBackend != null) {
				fileBackend.close();
			}
		} finally {
			if (timer != null) {
				timer.stop(Timer.Event.PROCESS_HIT);
			}
		}
		// Hits still in the map were never reached by a written path; they are logged and dropped.
		if (CVServletConfig.expandPostProcessItems() && jsonHitMap.size() > 0) {
			logger.info("Item post-processing wasted {} slots in memory", jsonHitMap.size());
			jsonHitMap.clear();
		}
	}

	protected void writeExpandTooLarge() {
		expandJsonGenerator.writeExpandTooLarge();
	}

	protected void writeExpandLargerThan() {
		expandJsonGenerator.writeExpandLargerThan();
	}

	@Override
	public void addYesBoHit(Hit hit) {
		JSONHit jsonHit = new JSONHit();
		jsonHit.addAttribute("did", String.valueOf(hit.getDid()));
		meta2JSON(hit, selectParam.selectBo, jsonHit);
		meta2JSON(hit, selectParam.selectMaterials, jsonHit);
		facet2JSON(hit, jsonHit);
		boundingBox2JSON(hit, jsonHit);
		nbchildren2JSON(hit, jsonHit);
		computedMeta2JSON(hit, selectParam.computeSelectBo, jsonHit);
		jsonHitBoBuffer.add(jsonHit);
		if (CVServletConfig.expandPostProcessItems()) {
			jsonHitMap.put(hit.getDid(), jsonHit);
		}
	}

	@Override
	public void addYesRelHit(Hit hit) {
		JSONHit jsonHit = new JSONHit();
		jsonHit.addAttribute("did", String.valueOf(hit.getDid()));
		meta2JSON(hit, selectParam.selectRel, jsonHit);
		facet2JSON(hit, jsonHit);
		boundingBox2JSON(hit, jsonHit);
		nbchildren2JSON(hit, jsonHit);
		jsonHitRelBuffer.add(jsonHit);
		if (CVServletConfig.expandPostProcessItems()) {
			jsonHitMap.put(hit.getDid(), jsonHit);
		}
	}

	@Override
	public void addShowOnlyBoHit(Hit hit) {
		// nop
	}

	@Override
	public void addShowOnlyRelHit(Hit hit) {
		// nop
	}

	@Override
	protected void processExtraInfos(Hit hit) {
		String physicalID = CloudViewUtils.getMeta(hit, "physicalid");
		if (!StringUtils.isNullOrBlank(physicalID)) {
			extraInfosPhyIdToHit.put(physicalID, hit);
		}
		Map<String, String> infos = hit.getInfos();
		if (infos.containsKey("ranking.pgp.path")) {
			processPGP(infos);
		}
		if (infos.containsKey("ranking.path")) {
			processMaterialPath(infos);
		}
	}

	protected void processPGP(Map<String, String> infos) {
		String fullPath = infos.get("ranking.pgp.path");
		if (StringUtils.isNullOrEmpty(fullPath)) {
			return;
		}
		String[] phyIds = fullPath.split(",");
		for (String phyId : phyIds) {
			// A path with any id lacking a hit is dropped whole.
			if (isNoHit(phyId)) {
				return;
			}
		}

		final List<ExtraInfosAttribute> pgpAttrs = new ArrayList<>();

		for (String attrName : selectParam.selectPGP) {
			// Infos are read under ranking. plus the lower-case name while the output keeps the
			// name as selected; example: selected Weight is read from ranking.weight.
			String lowerCaseName = attrName.toLowerCase(Locale.ROOT);
			String attrValue = infos.get("ranking." + lowerCaseName);
			if (attrValue == null) {
				continue;
			}
			pgpAttrs.add(new ExtraInfosAttribute(attrName, attrValue));
		}
		if (pgpAttrs.isEmpty()) {
			return;
		}
		// Attributes from several hits on the same path accumulate under one key, duplicates
		// included.
		pgpPathAttrBufffer.computeIfAbsent(fullPath, key -> new ArrayList<>()).addAll(pgpAttrs);
	}

	/**
	 * Example
	 * "ranking.connection":"pe1261.19.0","ranking.material":"pe1261.7.21","ranking.path":"pe1492.1.822,pe1261.21.0,pe1261.19.0,pe1261.7.21"
	 */
	protected void processMaterialPath(Map<String, String> infos) {
		String fullPath = infos.get("ranking.path");
		if (StringUtils.isNullOrEmpty(fullPath)) {
			return;
		}
		String[] phyIds = fullPath.split(",");
		for (String phyId : phyIds) {
			if (isNoHit(phyId)) {
				return;
			}
		}
		// A connection id is required; the material id is optional, and a connection without one
		// is still recorded with that null or blank material.
		String connectionPhysicalId = infos.get("ranking.connection");
		if (StringUtils.isNullOrBlank(connectionPhysicalId)) {
			return;
		}
		String materialPhysicalId = infos.get("ranking.material");
		if (!StringUtils.isNullOrBlank(materialPhysicalId)) {
			materials.add(materialPhysicalId);
		}
		List<MaterialOverloadUtils.Connection> cons = new ArrayList<>();
		// Connections for the same path string accumulate in one list.
		if (materialPathAttrBufffer.containsKey(fullPath)) {
			cons = materialPathAttrBufffer.get(fullPath);
		} else {
			materialPathAttrBufffer.put(fullPath, cons);
		}
		cons.add(new MaterialOverloadUtils.Connection(connectionPhysicalId, materialPhysicalId));
	}
}
