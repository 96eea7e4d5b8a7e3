/*
 * Pairs each PLM parameter type of the data model with an interface name and forwards prefix,
 * isValue and name queries to that type.
 */
package com.lanvebex.cv.query.search.federated;

import com.matrixone.search.index.PLMParamDataModel;

/**
 * enum defining the different PLMParam types and their interface names
 */
enum PLMParam {
	STRING(PLMParamDataModel.PLMParamType.STRING, "StringParameter"),
	INTEGER(PLMParamDataModel.PLMParamType.INTEGER, "IntegerParameter"),
	BOOLEAN(PLMParamDataModel.PLMParamType.BOOLEAN, "BooleanParameter"),
	/**
	 * DOUBLE has no interface name, so getItfName returns null for it.
	 */
	DOUBLE(PLMParamDataModel.PLMParamType.DOUBLE, null);

	private final PLMParamDataModel.PLMParamType _plmParamType;
	private final String _itfName;

	PLMParam(final PLMParamDataModel.PLMParamType type, final String itf) {
		this._plmParamType = type;
		this._itfName = itf;
	}

	public String getItfName() {
		return this._itfName;
	}

	public String getPrefix() {
		return this._plmParamType.getPrefix();
	}

	public boolean isValue() {
		return this._plmParamType.isValue();
	}

	public String getName() {
		return this._plmParamType.name();
	}
}
