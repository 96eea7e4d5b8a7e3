/*
 * Converts readable search hits into JSON hits and, when the query builder asked for PLM
 * parameters, appends attributes decoded from the hit's "allplmparam" meta. The flag is read once
 * from the builder at construction. Each hit goes through the parent conversion and then
 * addPLMParam, where PLMParameter parses each meta value into seven attributes that share one
 * format tag.
 */
package com.lanvebex.cv.query.search.federated;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.search.SearchProcessorImpl;
import com.lanvebex.cv.query.search.SearchQueryBuilderLight;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;

import java.util.List;

public class FederatedSearchProcessor extends SearchProcessorImpl {
	/**
	 * Copied from builder.getWithPLMParam() in the constructor; when false, hits get no PLMPARAM
	 * attributes.
	 */
	private final boolean with_plmparam;

	public FederatedSearchProcessor(CVServletParam cvParam, SearchQueryBuilderLight builder, FileBackend fileBack) {
		super(cvParam, builder, fileBack);
		this.with_plmparam = builder.getWithPLMParam();
	}

	@Override
	public JSONHit addYesReadHit(Hit hit) {
		JSONHit jsonHit = super.addYesReadHit(hit);
		addPLMParam(hit, jsonHit);
		return jsonHit;
	}

	private static void addPLMParamAttribute(int indexPLMParam, String title, String name, String value,
			JSONHit jsonHit) {
		JSONHit.HitAttribute attr = new JSONHit.HitAttribute();
		// The format groups the attributes of one parameter: the entry at index 2 gets
		// "PLMPARAM_2", its title as name and the field label, such as "min" or "unit", as type.
		attr.setFormat("PLMPARAM_" + indexPLMParam);
		attr.setName(title);
		attr.setType(name);
		attr.setValue(value);
		jsonHit.add(attr);
	}

	private void addPLMParam(Hit hit, JSONHit jsonHit) {
		if (!this.with_plmparam) {
			return;
		}
		Meta ansMeta = hit.getMeta("allplmparam");
		if (ansMeta == null) {
			return;
		}
		List<MetaValue> allPLMParam = ansMeta.getValues();

		// A null or empty entry returns from the method, so later entries are not added. A value
		// that fails to parse is only logged at debug level and the loop goes on. Attributes added
		// before a failure stay on the hit.
		for (int i = 0; i < allPLMParam.size(); i++) {
			MetaValue metaValue = allPLMParam.get(i);
			if (metaValue == null) {
				return;
			}
			String value = metaValue.getStringValue();
			if (value == null || value.isEmpty()) {
				return;
			}

			try {
				PLMParameter plmParam = PLMParameter.createPLMParameter(value);
				addPLMParamAttribute(i, plmParam.title, "interface", plmParam.itf, jsonHit);
				addPLMParamAttribute(i, plmParam.title, "unit", plmParam.displayUnit, jsonHit);
				addPLMParamAttribute(i, plmParam.title, "min", plmParam.min, jsonHit);
				addPLMParamAttribute(i, plmParam.title, "minRangeProp",
						plmParam.minRangeProp.getPLMParamInclusiveOrExclusive(), jsonHit);
				addPLMParamAttribute(i, plmParam.title, "max", plmParam.max, jsonHit);
				addPLMParamAttribute(i, plmParam.title, "maxRangeProp",
						plmParam.maxRangeProp.getPLMParamInclusiveOrExclusive(), jsonHit);
				addPLMParamAttribute(i, plmParam.title, "value", plmParam.value, jsonHit);
			} catch (Exception e) {
				logger.debug("[INVALID PLMPARAM]", e);
			}
		}
	}
}
