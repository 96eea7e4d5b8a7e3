/*
 * Keeps an ordered list of find-path filters, building each one with a prefix made of the
 * container prefix and the filter's index. check runs every filter's check in turn and stops at
 * the first failure; getFilter returns the live list.
 */
package com.lanvebex.cv.query.expand.query_param;

import com.lanvebex.cv.exception.InvalidQueryParameterException;

import java.util.ArrayList;
import java.util.List;

public class FindPathFilterParamContainer {

    static final String className = FindPathFilterParamContainer.class.getSimpleName();

    private final String prefix;
    private final List<FindPathFilterParam> findPathFilterParam;

    public FindPathFilterParamContainer(final String prefix) {
        this.prefix = prefix;
        findPathFilterParam = new ArrayList<>();
    }

    public boolean add(final List<String> iterative_filter_option, final List<List<String>> find_path_filter_path_physicalid) {
        // The index is the size before adding, so with prefix "f_" the first filter's query is
        // named "f_0_find_path_filter_query".
        final FindPathFilterParam filter = new FindPathFilterParam(iterative_filter_option, find_path_filter_path_physicalid,
                prefix + this.findPathFilterParam.size() + "_");
        return this.findPathFilterParam.add(filter);
    }

    public void check(final long id) throws InvalidQueryParameterException {
        for (final FindPathFilterParam filter : this.findPathFilterParam) {
            filter.check(id);
        }
    }

    public List<FindPathFilterParam> getFilter() {
        return this.findPathFilterParam;
    }

}
