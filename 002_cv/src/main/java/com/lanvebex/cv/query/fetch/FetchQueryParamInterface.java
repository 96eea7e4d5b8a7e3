/*
 * Declares how fetch queries are assembled: addSimple and addSemanticRelation each return a
 * SimpleFetchInterface, which the caller then fills with root IDs, a typed query and selects.
 */
package com.lanvebex.cv.query.fetch;

import com.lanvebex.cv.query.QueryType;

public interface FetchQueryParamInterface {

	public interface SimpleFetchInterface {
		void addRootPhysicalID(String rootPhysicalID);
		void setQuery(QueryType type, String query);
		void addSelect(String select);
		void addSizeSelect(String select);
	}
	
	public interface SemanticRelationFetchInterface extends SimpleFetchInterface {
		void addSelectPath(String selectPath);
	}
	
	SimpleFetchInterface addSimple(String queryName,boolean selectFile);
	
	SimpleFetchInterface addSemanticRelation(String relationType);

	
}
