package com.lanvebex.federated_search.search_utils.query;

/**
 * Direction of one sort field. The constant names are the request values ("asc", "desc") and the
 * engine's sort functions, e.g. asc(meta).
 */
public enum Order {
    asc,
    desc
}
