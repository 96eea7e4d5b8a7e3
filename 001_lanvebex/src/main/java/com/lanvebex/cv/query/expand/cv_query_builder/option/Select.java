/*
 * Gathers what an expand query should return and writes it onto a SearchQuery. The public
 * constructor derives the business-object, relation, facet, PGP and material meta lists, synthesis
 * mode and limits from ExpandSelectParam. The protected one takes ready lists and fixes the
 * remaining settings. saveQuery merges the metas into one ordered, de-duplicated list. It reports
 * newly added file metas back to the caller and passes facets and limits to
 * CVServletParam.setDs6wLogicFacets.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.option;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.MaterialOverloadUtils;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandSelectParam;
import com.lanvebex.cv.query.expand.query_param.expand.SynthesisMode;
import com.lanvebex.federated_search.fcs.Mode;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewName;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Select {
	private static final String allow_unknown_hit_meta = "allow_unknown_hit_meta";
	private static final String use_logic_hit_metas = "use_logic_hit_metas";
	private static final String expand_synthesis_mode = "expand_synthesis_mode";
	public final List<String> selectBo;
	public final List<String> selectRel;
	public final List<String> selectFacet;
	public final List<FileType> computeSelectBo;
	public final List<String> selectPGP;
	public final List<String> selectMaterials;
	public final Map<String, String> predicateUnit;
	public boolean withBoundingbox = false;
	public boolean withNbChildren = false;
	private final Mode fcsURLMode;
	private final String dosBucket;
	public final SynthesisMode synthesisMode;
	public final boolean synthesisHierarchical;
	public final boolean unescape_slashes_in_attribute_values;
	/**
	 * The three limits stay -1 unless the public constructor copies them from the parameters; they
	 * are passed unchanged to setDs6wLogicFacets.
	 */
	private int maxHitsPerSlice = -1;

	private int maxQueryTimeMS = -1;

	private int maxTotalTimeMS = -1;

	/**
	 * Null means the request has no override, so the server configuration decides.
	 */
	private Boolean enableMonoSixw = null;

	public boolean isCurrentRequestMonoSixW() {
		if (enableMonoSixw != null)
			return enableMonoSixw.booleanValue();
		return CVServletConfig.isMonoDs6wEnabled();
	}

	public void saveQuery(SearchQuery out, CVServletParam cvServletParam, FileBackend fileBackend,
			Collection<String> extraSelectMetas, AvailableQueryEnum aqe) {
		// Insertion order and de-duplication matter here: mxobjecttype and physicalid always come
		// first, and a meta selected both as business object and relation is listed once.
		final Set<String> meta = new LinkedHashSet<>();
		meta.add("mxobjecttype");
		meta.add("physicalid");
		selectBo.stream().map(com.lanvebex.cv.misc.CloudViewName::escapeFieldName).forEach(meta::add);
		selectMaterials.stream().map(com.lanvebex.cv.misc.CloudViewName::escapeFieldName).forEach(meta::add);
		selectRel.stream().map(com.lanvebex.cv.misc.CloudViewName::escapeFieldName).forEach(meta::add);
		// Any PGP selection adds a single SemanticRelation path meta, not the individual PGP
		// names.
		if (!selectPGP.isEmpty())
			meta.add(CloudViewName.pathtypetometa("SemanticRelation"));
		if (fileBackend != null && extraSelectMetas != null)
			fileBackend.metas(computeSelectBo, it -> {
				// only metas not already selected are reported back
				if (meta.add(it) && extraSelectMetas != null)
					extraSelectMetas.add(it);
			});

		// Sent as one comma-joined value, e.g. "mxobjecttype,physicalid,<escaped bo metas>...".
		out.setParameter(use_logic_hit_metas, StringUtils.join(",", meta));
		out.setParameter(allow_unknown_hit_meta, "true");
		// Negative facets are allowed when any synthesis mode other than NONE is used, including a
		// null mode, or when facets were requested.
		boolean allowNegativeFacet = !SynthesisMode.NONE.equals(synthesisMode) || !selectFacet.isEmpty();
		cvServletParam.setDs6wLogicFacets(aqe, out, selectFacet, maxQueryTimeMS, maxTotalTimeMS, maxHitsPerSlice,
				allowNegativeFacet, false, Collections.emptyMap(), isCurrentRequestMonoSixW(), Collections.emptyMap());
		// Any mode other than FLAT or OCCURRENCE leaves expand_synthesis_mode unset.
		if (SynthesisMode.FLAT.equals(synthesisMode))
			out.setParameter(expand_synthesis_mode, "all_distinct");
		else if (SynthesisMode.OCCURRENCE.equals(synthesisMode))
			out.setParameter(expand_synthesis_mode, "tree_leaf");
	}

	/**
	 * Builds a selection directly from the given values.
	 */
	protected Select(List<String> selectBo, List<String> selectRel, List<String> selectFacet,
			List<FileType> computeSelectBo, List<String> selectPGP, Map<String, String> predicateUnit,
			boolean withBoundingbox, SynthesisMode synthesis, boolean synthesisHierarchical,
			List<String> selectMaterials) {
		this.selectBo = selectBo;
		this.selectRel = selectRel;
		this.selectFacet = selectFacet;
		this.computeSelectBo = computeSelectBo;
		this.selectPGP = selectPGP;
		this.predicateUnit = predicateUnit;
		this.withBoundingbox = withBoundingbox;
		// Direct construction always uses REDIRECT with no bucket, no unescaping, default limits
		// and no mono override.
		fcsURLMode = Mode.REDIRECT;
		dosBucket = null;
		this.synthesisMode = synthesis;
		this.synthesisHierarchical = synthesisHierarchical;
		this.selectMaterials = selectMaterials;
		unescape_slashes_in_attribute_values = false;
	}

	public Select(ExpandSelectParam eParam) {
		selectBo = CloudViewName.extractDs6wPredicates(eParam.selectBo);
		selectRel = CloudViewName.extractDs6wPredicates(eParam.selectRel);
		selectFacet = CloudViewName.extractDs6wPredicates(eParam.selectDs6wFacet);
		computeSelectBo = FileType.getFCSFileTypes(eParam.computeSelectBo);
		// Both lists start empty and are filled from the PGP names and material flag below.
		selectPGP = new ArrayList<>();
		selectMaterials = new ArrayList<>();
		{
			predicateUnit = eParam.predicateUnit;
			fcsURLMode = eParam.fcsURLMode;
			dosBucket = eParam.dosBucket;
			synthesisMode = eParam.synthesisMode;
			synthesisHierarchical = eParam.synthesisHierarchical;
			maxHitsPerSlice = eParam.maxHitsPerSlice;
			maxQueryTimeMS = eParam.maxQueryTimeMS;
			maxTotalTimeMS = eParam.maxTotalTimeMS;
			enableMonoSixw = eParam.enableMonoSixw;
			unescape_slashes_in_attribute_values = eParam.unescape_slashes_in_attribute_values;
		}
		{
			boolean inheritance = false;
			for (String pgp : eParam.selectPGP) {
				// Matching is case-insensitive but the name keeps the caller's spelling, e.g.
				// "Color" becomes "PGPColorExtension.V_PGP_Colorrgb".
				String name = "PGP" + pgp + "Extension." + "V_PGP_" + pgp;
				// Color is selected as rgb; Color and Opacity also need the inheritance meta
				if ("Color".equalsIgnoreCase(pgp)) {
					name += "rgb";
					inheritance = true;
				}
				if ("Opacity".equalsIgnoreCase(pgp))
					inheritance = true;
				selectPGP.add(name);
			}
			// The inheritance meta is appended once at the end, however many Color or Opacity
			// entries appear.
			if (inheritance)
				selectPGP.add("PGPInheritanceExtension.V_PGP_Inheritance");
		}
		// Material metas come from every connection attribute first, then the visual appearance
		// and discipline metas are appended.
		if (eParam.getMaterials) {
			for (MaterialOverloadUtils.ConnectionAttribute materialAttr : MaterialOverloadUtils.ConnectionAttribute.values()) {
				for (String meta : materialAttr.getCVMetas())
					selectMaterials.add(meta);
			}
			MaterialOverloadUtils.addVisAppearanceAndDisciplineMetas(selectMaterials);
		}
	}

	public boolean withBoundingBox() {
		return withBoundingbox;
	}

	public boolean withNbChildren() {
		return withNbChildren;
	}

	public Mode getFCSURLMode() {
		return fcsURLMode;
	}

	public String getDOSBucket() {
		return dosBucket;
	}
}
