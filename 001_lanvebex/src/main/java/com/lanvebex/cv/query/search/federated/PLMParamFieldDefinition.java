/*
 * Maps each PLM parameter field of the data model to an index field name and exposes the data
 * model field's name as a suffix. The index name is resolved once, when the enum loads, by passing
 * a "plmparam.*" name through StructureIndex.getCVName.
 */
package com.lanvebex.cv.query.search.federated;

import com.matrixone.search.index.PLMParamDataModel;
import com.matrixone.search.index.helper.StructureIndex;

enum PLMParamFieldDefinition {
	VALUE(PLMParamDataModel.PLMParamField.VALUE, "plmparam.value"),
	MIN(PLMParamDataModel.PLMParamField.MIN, "plmparam.min"),
	MAX(PLMParamDataModel.PLMParamField.MAX, "plmparam.max"),
	MIN_RANGE_PROP(PLMParamDataModel.PLMParamField.MIN_RANGE_PROP, "plmparam.minrangeprop"),
	MAX_RANGE_PROP(PLMParamDataModel.PLMParamField.MAX_RANGE_PROP, "plmparam.maxrangeprop"),
	VALUE_SET(PLMParamDataModel.PLMParamField.VALUE_SET, "plmparam.valueset"),
	TITLE(PLMParamDataModel.PLMParamField.TITLE, "plmparam.title"),
	DISPLAY_UNIT(PLMParamDataModel.PLMParamField.DISPLAY_UNIT, "plmparam.displayunit");

	private final PLMParamDataModel.PLMParamField _plmParamField;
	private final String _sdcName;

	PLMParamFieldDefinition(final PLMParamDataModel.PLMParamField field, final String cvName) {
		this._plmParamField = field;
		// Resolved in the constructor, so getSDCName returns the same string for as long as the
		// class is loaded.
		this._sdcName = StructureIndex.getCVName(cvName);
	}

	public String getSDCName() {
		return this._sdcName;
	}

	public String getCVSuffix() {
		return this._plmParamField.getName();
	}
}
