/*
 * Collects every parameter of an attribute-graph expansion: root queries or root paths of physical
 * ids, configuration and iteration options, iterative and type filter queries, overloaded-minor
 * data and type include and exclude lists. Each query is named from the prefix at construction;
 * the setters ignore null arguments, so the defaults stay. mapping forwards the name mapping to a
 * fixed set of the queries, and check first checks the option and then demands a root.
 */
package com.lanvebex.cv.query.expand.query_param.expand;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.QueryBuilderUtils.Option;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.federated_search.NameMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class ExpandAttrgraphParam {

    private static final Logger logger = Log.logger(ExpandAttrgraphParam.class);
    protected final static String className = ExpandAttrgraphParam.class.getSimpleName();
    /**
     * Shared immutable empty list used as the default for the string-list fields so they start
     * non-null.
     */
    protected static final List<String> EMPTY_LIST_STRING = Collections.emptyList();

    public final ExpandAttrgraphOption option;
    public final String prefix;
    public final SingleQuery root_query;
    public final SingleQuery root_query_search_in_context_mv;
    /**
     * Each inner list is one path of physical ids; only its first entry is looked at by hasRoot.
     */
    public List<List<String>> root_path_physicalid = new ArrayList<>();
    public List<String> overloaded_minor_physicalid = EMPTY_LIST_STRING;
    public String config_filter_id = null;
    /**
     * Starts as an empty option; setConfigFilter replaces it only with a non-null value.
     */
    public final Option config_filter = new Option("");
    /**
     * Starts at "-1" until setExpandIter supplies a non-null value.
     */
    public final Option expand_iter = new Option("-1");
    public final SingleQuery iterative_filter_query;
    /**
     * These two queries are named without the prefix, so their names are the same in every
     * instance.
     */
    public final SingleQuery iterative_filter_query_bo = new SingleQuery("iterative_filter_query_bo");
    public final SingleQuery iterative_filter_query_rel = new SingleQuery("iterative_filter_query_rel");
    public final SingleQuery type_filter_query_bo;
    public final SingleQuery type_filter_query_rel;
    public final SingleQuery overloaded_minors_query;
    public final SingleQuery allrefs_from_overloaded_majors_query;
    public List<String> type_filter_bo = EMPTY_LIST_STRING;
    public List<String> no_type_filter_bo = EMPTY_LIST_STRING;
    public List<String> type_filter_rel = EMPTY_LIST_STRING;
    public List<String> no_type_filter_rel = EMPTY_LIST_STRING;

    /**
     * Creates the option holder; subclasses may provide their own.
     */
    protected ExpandAttrgraphOption initOption() {
        return new ExpandAttrgraphOption();
    }

    public ExpandAttrgraphParam(final String prefix) {
        // Runs before any other field is assigned, so an overriding initOption in a subclass
        // executes before the subclass constructor body and cannot rely on the subclass's own
        // fields.
        this.option = this.initOption();

        this.prefix = prefix;

        this.root_query = new SingleQuery(this.prefix + "root_query");
        this.root_query_search_in_context_mv = new SingleQuery(this.prefix + "root_query_search_in_context_mv");

        this.type_filter_query_bo = new SingleQuery(this.prefix + "type_filter_query_bo");
        this.type_filter_query_rel = new SingleQuery(this.prefix + "type_filter_query_rel");
        this.iterative_filter_query = new SingleQuery(this.prefix + "iterative_filter_query");
        // Both overloaded queries start as ELLQL queries with the preset text "#false" instead of
        // having no query text.
        this.overloaded_minors_query = new SingleQuery(this.prefix + "overloaded_minors_query", QueryType.ELLQL, "#false");
        this.allrefs_from_overloaded_majors_query = new SingleQuery(this.prefix + "allrefs_from_overloaded_majors_query",
                QueryType.ELLQL, "#false");
    }

    /**
     * Both arguments must be non-null; if either is null the root query keeps its earlier state.
     */
    public void setRootQuery(final QueryType type, final String query) {
        if (type != null && query != null) {
            this.root_query.setQuery(type, query);
        }
    }

    /**
     * Appends a one-element path, so calling it with "A" and then "B" gives [[A],[B]].
     */
    public void setRootPhysicalID(final String root_physicalid) {
        if (root_physicalid != null) {
            List<String> row = new ArrayList<String>();
            row.add(root_physicalid);
            this.root_path_physicalid.add(row);
        }
    }

    public void setMultiRootPhysicalID(final List<String> root_physicalids) {
        if (root_physicalids != null && !root_physicalids.isEmpty()) {
            for (String id : root_physicalids) {
                // Each id becomes its own one-element path; a null id inside the list is still
                // added as [null].
                this.root_path_physicalid.add(Arrays.asList(id));
            }
        }
    }

    /**
     * Replaces the whole list, discarding roots added earlier, and later calls to
     * setRootPhysicalID or setMultiRootPhysicalID then append into the caller's list.
     */
    public void setRootPathPhysicalID(final List<List<String>> root_path_physicalid) {
        if (root_path_physicalid != null) {
            this.root_path_physicalid = root_path_physicalid;
        }
    }

    /**
     * A root exists when the root query is not null by its own isNull test, or when the first path
     * is present and non-empty; later paths are not inspected.
     */
    public boolean hasRoot() {
        return (this.root_query != null && !this.root_query.isNull())
                || (this.root_path_physicalid != null && !this.root_path_physicalid.isEmpty()
                        && this.root_path_physicalid.get(0) != null && !this.root_path_physicalid.get(0).isEmpty());
    }

    public void setConfigFilter(final String config_filter) {
        if (config_filter != null) {
            this.config_filter.setOption(config_filter);
        }
    }

    public void setConfigFilterId(final String config_filter_id) {
        if (config_filter_id != null) {
            this.config_filter_id = config_filter_id;
        }
    }

    public void setExpandIter(final String expand_iter) {
        if (expand_iter != null) {
            this.expand_iter.setOption(expand_iter);
        }
    }

    public void setIterativeFilterQuery(final QueryType type, final String query) {
        if (type != null && query != null) {
            this.iterative_filter_query.setQuery(type, query);
        }
    }

    public void setIterativeFilterQueryBo(final QueryType type, final String query) {
        if (type != null && query != null) {
            this.iterative_filter_query_bo.setQuery(type, query);
        }
    }

    public void setIterativeFilterQueryRel(final QueryType type, final String query) {
        if (type != null && query != null) {
            this.iterative_filter_query_rel.setQuery(type, query);
        }
    }

    /**
     * The list is stored by reference; a null argument keeps the shared empty default.
     */
    public void setOverloadedMinorPhyisicalID(final List<String> overloadedMinors) {
        if (overloadedMinors != null) {
            this.overloaded_minor_physicalid = overloadedMinors;
        }
    }

    public void setTypeFilterBo(final List<String> type_filter) {
        if (type_filter != null) {
            this.type_filter_bo = type_filter;
        }
    }

    public void setTypeFilterRel(final List<String> type_filter) {
        if (type_filter != null) {
            this.type_filter_rel = type_filter;
        }
    }

    public void setNoTypeFilterBo(final List<String> no_type_filter_bo) {
        if (no_type_filter_bo != null) {
            this.no_type_filter_bo = no_type_filter_bo;
        }
    }

    public void setNoTypeFilterRel(final List<String> no_type_filter_rel) {
        if (no_type_filter_rel != null) {
            this.no_type_filter_rel = no_type_filter_rel;
        }
    }

    /**
     *
     * @param mapping
     * @throws InvalidQueryParameterException
     */
    public void mapping(final NameMapping.QueryMappingProcessor mapping) throws InvalidQueryParameterException {
        // Only these six queries are mapped; the two type filter queries and
        // root_query_search_in_context_mv are left unmapped.
        this.root_query.mapping(mapping);
        this.iterative_filter_query.mapping(mapping);
        this.iterative_filter_query_bo.mapping(mapping);
        this.iterative_filter_query_rel.mapping(mapping);
        this.overloaded_minors_query.mapping(mapping);
        this.allrefs_from_overloaded_majors_query.mapping(mapping);
    }

    /**
     * The option check runs before the root test, so an option failure is reported first.
     */
    public void check(final long id) throws InvalidQueryParameterException {
        option.check(id);
        if (!this.hasRoot()) {
            // Unlike the other checks this logs at info level, and the message names the root
            // query.
            logger.info("[{}][{}] Parsing query failed: {}", id, className, this.root_query.getName());
            throw new InvalidQueryParameterException("Parsing query failed: " + this.root_query.getName());
        }
    }

}
