/*
 * Declares the setters that build expand query parameters: root IDs or root paths, config and
 * iteration strings, typed filter queries, type and no-type filters, and select lists, each kept
 * separately for Bo and Rel.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.query.QueryType;

import java.util.List;

public interface ExpandQueryParamInterface {
	/**
	 * Set the label of the instance.
	 */
	void setLabel(String label);

	void setRootPhysicalID(String rootPhysicalID);

	/**
	 * Each inner list is one root path; addRootPathPhysicalID takes a single such path.
	 */
	void setRootPathPhysicalID(List<List<String>> rootPathPhysicalID);

	void addRootPathPhysicalID(List<String> rootPathPhysicalID);

	void setConfigFilter(String configFilter);

	void setExpandIter(String expandIter);

	/**
	 * Both iterative filters take a QueryType together with its query string in one call.
	 */
	void setIterativeFilterQueryBo(QueryType type, String query);

	void setIterativeFilterQueryRel(QueryType type, String query);

	void addFindPathFilter(List<String> boTypes, List<List<String>> paths);
	
	void setTypeFilterBo(List<String> typeFilterBo);

	void setTypeFilterRel(List<String> typeFilterRel);
	
	void setNoTypeFilterBo(List<String> noTypeFilterBo);

	void setNoTypeFilterRel(List<String> noTypeFilterRel);
	
	void setSelectBo(List<String> selectBo);

	void addSelectBo(String selectBo);

	void setSelectRel(List<String> selectRel);

	void addSelectRel(String selectRel);
	
	void setAttributeFilterOption(String pathFilter);

}
