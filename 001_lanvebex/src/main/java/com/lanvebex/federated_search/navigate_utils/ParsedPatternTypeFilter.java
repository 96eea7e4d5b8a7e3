package com.lanvebex.federated_search.navigate_utils;

import com.lanvebex.cv.query.navigate.NavigateConstants;

import java.util.ArrayList;
import java.util.List;

/** Types kept or dropped from one pattern's results; linkFilteringMode is "owner", "elements" or "both". */
public class ParsedPatternTypeFilter {
    public List<String> toReturn = new ArrayList<>();
    public List<String> toNotReturn = new ArrayList<>();
    public boolean isNotReturnPreferred;
    public String linkFilteringMode = NavigateConstants.PTF_LFM_OWNER;
}
