package com.lanvebex.federated_search.recent_utils;

import com.lanvebex.federated_search.exceptions.InvalidQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * A recent-content request: the objects changed in the last "delta_time_interval" seconds
 * (required, above 0), at most "nresults" of them (default 20), with the "select_predicate" values
 * of the "select_type" types, translated for "locale".
 */
public class RecentContentParam {

    long delta_time_interval = 0;
    int nresults = 20;
    List<String> select_predicate = new ArrayList<>();
    List<String> select_type = new ArrayList<>();
    String locale;
    boolean with_indexing_date = false;

    public void checkParameter() throws InvalidQueryException {
        if (delta_time_interval <= 0) {
            throw new InvalidQueryException("delta_time_interval must be above 0: " + delta_time_interval);
        }
        if (nresults <= 0) {
            throw new InvalidQueryException("nresults must be above 0: " + nresults);
        }
    }

    public long getDeltaTimeIntervalInSec() {
        return delta_time_interval;
    }

    public int getNresults() {
        return nresults;
    }

    public List<String> getSelectPredicate() {
        return select_predicate;
    }

    public List<String> getSelectType() {
        return select_type;
    }

    public String getLocale() {
        return locale;
    }

    public boolean getWithIndexingDate() {
        return with_indexing_date;
    }
}
