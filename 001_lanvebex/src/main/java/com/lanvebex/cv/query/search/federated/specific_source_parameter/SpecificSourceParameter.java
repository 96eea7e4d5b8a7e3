/*
 * Holds the per-source options of a federated query. The constructor creates the result objects
 * for PLM parameters, space option and timeouts, and registers their parsers, plus a
 * search-in-context parser, under the JSON keys "plmparam", "search_in_context", "option" and
 * "timeouts". The shared parser is run first to fill those objects. The has methods then report
 * which keys were present, and check validates the search-in-context data against a given time.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.plmparameter.QueryParam;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.plmparameter.QueryParser;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.search_in_context.SearchInContextParser;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.spaceoption.SpaceOptionParam;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.spaceoption.SpaceOptionParser;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.timouts.TimeOutsParam;
import com.lanvebex.cv.query.search.federated.specific_source_parameter.timouts.TimeOutsParser;

public final class SpecificSourceParameter {
    /**
     * Parsing through this object writes into the three param fields below, because they were
     * handed to its sub-parsers.
     */
    public final MultipleParserObject parser;

    public final TimeOutsParam timeoutsParam;
    public final QueryParam plmParamQuery;
    public final SpaceOptionParam spaceOptionParam;

    public SpecificSourceParameter(AvailableQueryEnum queryTypeAvailable) {
	    timeoutsParam = new TimeOutsParam();
	    plmParamQuery = new QueryParam();
	    spaceOptionParam = new SpaceOptionParam(queryTypeAvailable);
        parser = new MultipleParserObject();
        parser.addParser("plmparam", new QueryParser(plmParamQuery));
        parser.addParser("search_in_context", new SearchInContextParser());
        parser.addParser("option", new SpaceOptionParser(spaceOptionParam));
        parser.addParser("timeouts", new TimeOutsParser(timeoutsParam));
    }

    /**
     * Validation runs only when a search_in_context key was parsed; now is passed unchanged to
     * SearchInContextParser.check.
     */
    public void check(long now) throws InvalidQueryParameterException {
        if(hasSearchInContext()) {
            SearchInContextParser sicParser = (SearchInContextParser)parser.getParser("search_in_context");
            if(sicParser!=null) { sicParser.check(now); }
        }        
    }

    /**
     * Each flag is false until parse has seen the matching key; no flag is offered for timeouts.
     */
    public boolean hasPLMParam() { return parser.getStatus("plmparam"); }
    public boolean hasSearchInContext() { return parser.getStatus("search_in_context"); }
    public boolean hasSpaceOption() { return parser.getStatus("option"); }

    public SearchInContextParser getSearchInContextParser() { return (SearchInContextParser)parser.getParser("search_in_context"); }

}
