// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.mercury.mami.search.v20;

/** The predicate lineage (JSON) of a tenant, sent to the search servers. */
public class PredicateLineage {
    private String jsonLineage;
    private String tenantName;

    public PredicateLineage withJsonLineage(String json) {
        this.jsonLineage = json;
        return this;
    }

    public PredicateLineage withTenantName(String tenant) {
        this.tenantName = tenant;
        return this;
    }

    public String getJsonLineage() {
        return jsonLineage;
    }

    public String getTenantName() {
        return tenantName;
    }
}
