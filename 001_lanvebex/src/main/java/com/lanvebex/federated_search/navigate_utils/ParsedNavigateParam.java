package com.lanvebex.federated_search.navigate_utils;

import com.lanvebex.cv.query.navigate.NavigateConstants;
import com.lanvebex.cv.query.navigate.NavigateInformation;
import com.lanvebex.federated_search.exceptions.ParsingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A parsed navigate request (see NavigateParser for its keys). */
public class ParsedNavigateParam {
    public List<String> inputIds = new ArrayList<>();
    public String label;
    /** Client version compared with the server's: -1 client older, 1 client newer, 0 same or not given. */
    public int isVersionAheadOfClient;
    /** Request-wide flags: countsOnly, returnMatches, countCVcalls. */
    public List<String> flags = new ArrayList<>();
    public List<String> attributes = new ArrayList<>(NavigateConstants.DEFAULT_ATTRIBUTES);
    public List<String> fileAttributes = new ArrayList<>(NavigateConstants.DEFAULT_FILE_ATTRIBUTES);
    public int start;
    /** Fetch cap asked by the client; negative means the server's maximum. */
    public int max_fetch = -1;
    public boolean withGhostObjects;
    public boolean withSynthesis;
    public List<String> selectSynthesis = new ArrayList<>();
    public Boolean enableMonoSixw;
    public boolean withSynthesisHierarchical;
    public boolean withSynthesisAttribute;
    public Map<String, String> selectUnit = new HashMap<>();
    public List<String> selectCSL = new ArrayList<>();
    public boolean redirectQueryToSGI;
    /** Raw request text, kept by the caller for replay on SGI. */
    public String jsonInput;

    public final Map<Integer, ParsedNavigatePrimitive> primitives = new HashMap<>();
    /** Sub-orders of each complex order, by order id. */
    public final Map<Integer, List<ParsedNavigateOrder>> complexOrders = new HashMap<>();
    /** In request order: a pattern's index is its nr. */
    public final List<ParsedNavigatePattern> patterns = new ArrayList<>();
    /** Flags of every pattern, by pattern id. */
    public final Map<String, PatternFlags> patternFlags = new HashMap<>();
    public final Map<String, ParsedPatternTypeFilter> patternTypeFilters = new HashMap<>();
    public final NavigateInformation info = new NavigateInformation();

    /** A request must name at least one input object and one pattern. */
    public void checkParameters() throws ParsingException {
        if (inputIds.isEmpty()) {
            throw new ParsingException("navigate: " + NavigateConstants.INPUT_PHYSICAL_IDS + " is missing or empty");
        }
        if (patterns.isEmpty()) {
            throw new ParsingException("navigate: no pattern given");
        }
    }
}
