/*
 * Holds the ordered sequence filters of one request, creating each with a prefix made of the
 * container prefix and its index. addSequenceFilter returns the new filter so the caller can
 * append its definitions; mapping and check then visit every filter in insertion order.
 */
package com.lanvebex.cv.query.expand.query_param;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.federated_search.NameMapping;

import java.util.ArrayList;
import java.util.List;

public class SequenceFilterParamContainer {
    private final List<SequenceFilterParam> sequenceFilterParam;

    private final String prefix;

    public SequenceFilterParamContainer(final String prefix) {
        this.prefix = prefix;
        this.sequenceFilterParam = new ArrayList<>();
    }

    public SequenceFilterParam addSequenceFilter(final List<String> option) {
        // The index is the size before adding, so with prefix "q_" the filters get "q_0_" and
        // "q_1_", which their definitions extend further.
        final SequenceFilterParam newDef = new SequenceFilterParam(this.prefix + this.sequenceFilterParam.size() + "_", option);
        this.sequenceFilterParam.add(newDef);
        // Returned so the caller can add definitions to this filter after it is already stored.
        return newDef;
    }

    public List<SequenceFilterParam> getFilter() {
        return this.sequenceFilterParam;
    }

    /**
     *
     * @param mapping
     * @throws InvalidQueryParameterException
     */
    public void mapping(final NameMapping.QueryMappingProcessor mapping) throws InvalidQueryParameterException {
        for (final SequenceFilterParam seqParam : this.sequenceFilterParam) {
            seqParam.mapping(mapping);
        }
    }

    /**
     * The id is passed through for logging, and the first filter that fails stops the loop with
     * its exception.
     */
    public void check(final long id) throws InvalidQueryParameterException {
        for (final SequenceFilterParam seqParam : this.sequenceFilterParam) {
            seqParam.check(id);
        }
    }

}
