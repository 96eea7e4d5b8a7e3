/*
 * Describes one sequence filter: one option plus a list of definitions, each pairing optional
 * business-object and relation type lists with a query. The owning container creates the instance
 * with its prefix, and definitions are then appended through addDefinition, which numbers each
 * definition's query name by position. mapping forwards the name mapping to every definition's
 * query; check enforces the single-option rule and that every definition carries query text.
 */
package com.lanvebex.cv.query.expand.query_param;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.QueryBuilderUtils.Option;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.federated_search.NameMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class SequenceFilterParam {

    private static final Logger logger = Log.logger(SequenceFilterParam.class);
    private static final String className = SequenceFilterParam.class.getSimpleName();

    /**
     * Shared immutable empty list used in place of null type lists, so the getters never return
     * null.
     */
    protected static final List<String> EMPTY_LIST_STRING = Collections.emptyList();

    /**
     *
     * Definition of the Sequence Filter
     *
     */
    public static final class Definition {
        private final List<String> typeBo;
        private final List<String> typeRel;
        private final SingleQuery query;

        public Definition(final List<String> typeBo, final List<String> typeRel, final String query,
                final QueryType queryType,
                final String prefix) {
            // Null type lists become the shared empty list, so hasTypeFilterBo and
            // hasTypeFilterRel only return true when entries were given.
            this.typeBo = (typeBo != null) ? typeBo : EMPTY_LIST_STRING;
            this.typeRel = (typeRel != null) ? typeRel : EMPTY_LIST_STRING;
            // The prefix handed in already ends with the definition index, giving names such as
            // "s_0_sequence_filter_def".
            this.query = new SingleQuery(prefix + "sequence_filter_def", queryType, query);
        }

        public List<String> getTypeBo() {
            return this.typeBo;
        }

        public List<String> getTypeRel() {
            return this.typeRel;
        }

        public boolean hasTypeFilterBo() {
            return !(this.typeBo == null || this.typeBo.isEmpty());
        }

        public boolean hasTypeFilterRel() {
            return !(this.typeRel == null || this.typeRel.isEmpty());
        }

        public boolean hasTypeFilter() {
            // True when either type list has entries; both empty means the definition filters by
            // query alone.
            return this.hasTypeFilterBo() || this.hasTypeFilterRel();
        }

        public SingleQuery getQuery() {
            return this.query;
        }

        /**
         *
         * @param mapping
         * @throws InvalidQueryParameterException
         */
        public void mapping(final NameMapping.QueryMappingProcessor mapping) throws InvalidQueryParameterException {
            this.query.mapping(mapping);
        }

    }

    /**
     * Misc Option part of the query
     */
    public final Option option = new Option();

    /**
     * Definitions in the order they were added; the index of each is used in its query name.
     */
    public final List<Definition> sequence_filter = new ArrayList<>();

    private final String prefix;

    public SequenceFilterParam(final String prefix, final List<String> option_list) {
        this.prefix = prefix;
        this.setOption(option_list);
    }

    private void setOption(final List<String> option_list) {
        if (option_list != null && !option_list.isEmpty()) {
            final StringBuilder sb = new StringBuilder(64);
            for (final String opt : option_list) {
                sb.append(opt).append(',');
            }
            // Removes the trailing comma left by the loop, so ["x","y"] becomes "x,y"; check later
            // rejects any joined value that contains a comma.
            sb.setLength(sb.length() - 1);
            this.option.setOption(sb.toString());
        }
    }

    public void addDefinition(final List<String> typeBo, final List<String> typeRel,
            final String query, final QueryType queryType) {
        // The index is the list size before this definition is added, so with prefix "s_0_" the
        // definitions become "s_0_0_sequence_filter_def", "s_0_1_sequence_filter_def" and so on.
        final Definition newDef = new Definition(typeBo, typeRel, query, queryType,
                this.prefix + this.sequence_filter.size() + "_");
        this.sequence_filter.add(newDef);
    }

    public void check(final long id) throws InvalidQueryParameterException {
        /**
         * Should be only one option to each sequence_filter
         */
        if (!this.option.isNull() && this.option.getOption().contains(",")) {
            logger.debug("[{}][{}] Parsing query failed: {}", id, className, "Too many options");
            throw new InvalidQueryParameterException("Parsing query failed: sequence_filter, Too many options");
        }
        for (final Definition def : this.sequence_filter) {
            // Every definition is tested and the first one without query text stops the check with
            // the "no query" message.
            if (def.getQuery() == null || def.getQuery().getQuery() == null) {
                logger.debug("[{}][{}] Parsing query failed: {}", id, className, "sequence_filter, no query");
                throw new InvalidQueryParameterException("Parsing query failed: sequence_filter, no query");
            }
        }
    }

    /**
     *
     * @param mapping
     * @throws InvalidQueryParameterException
     */
    public void mapping(final NameMapping.QueryMappingProcessor mapping) throws InvalidQueryParameterException {
        for (final Definition def : this.sequence_filter) {
            def.mapping(mapping);
        }
    }

}
