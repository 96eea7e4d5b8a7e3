/*
 * Declares how fetch parameters are assembled: simple or semantic-relation fetch entries are
 * added, and each returned entry then receives root physical IDs, its query, and select and
 * size-select expressions.
 */
package com.lanvebex.cv.query.fetch;

import com.lanvebex.cv.query.QueryType;

public interface FetchQueryParamInterface {
    SimpleFetchInterface addSimple(String hop , boolean physical_id);
    SimpleFetchInterface addSemanticRelation(String relationType);
    interface SimpleFetchInterface {
        void addRootPhysicalID(String dirIDReferenceDoDID);
        void setQuery(QueryType qt, String query);
        void addSelect(String s);
        void addSizeSelect(String s);
    }
    interface SemanticRelationFetchInterface extends  SimpleFetchInterface {
         void addSelectPath(String pathSelect);
    }

}
