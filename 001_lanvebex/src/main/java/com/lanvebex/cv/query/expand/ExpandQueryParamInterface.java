/*
 * Declares the setters through which an expand parameter object is filled: its label, root
 * physical IDs, configuration and iterative options, business-object and relation type filters,
 * path filters, selected attributes and the attribute filter option. It has only mutators. How
 * values are stored or combined is left to implementations, and the add methods extend lists that
 * the set methods replace.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.query.QueryType;

import java.util.List;

public interface ExpandQueryParamInterface {

	public void setLabel(String label);

	public void setRootPhysicalID(String label);

	public void setRootPathPhysicalID(List<List<String>> rootPathPhysicalID);

	
	public void setConfigFilter(String option);

	public void setExpandIter(String iterativeOption);

	public void setIterativeFilterQueryBo(QueryType queryType, String query);

	public void setIterativeFilterQueryRel(QueryType queryType, String query);

	public void addFindPathFilter(List<String> pathFilters, List<List<String>> subPathFilterPhysicalId);

	public void setTypeFilterBo(List<String> type);

	public void setTypeFilterRel(List<String> type);

	public void setNoTypeFilterBo(List<String> type);

	public void setNoTypeFilterRel(List<String> type);

	public void setSelectBo(List<String> select);

	public void addSelectBo(String attr);

	public void setSelectRel(List<String> select);

	public void addSelectRel(String attr);
	
	public void setAttributeFilterOption(String attr);


}
