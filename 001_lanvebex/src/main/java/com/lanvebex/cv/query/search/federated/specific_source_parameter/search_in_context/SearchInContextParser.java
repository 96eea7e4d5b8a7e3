/*
 * Parses the "search_in_context" section of a query into either an expand or an expand3d parameter
 * set. parse walks that section's object itself and hands each "expand" or "expand3d" value to the
 * matching expand parser. check must run after parse: it rejects a query that sets both, labels
 * whichever one is set and applies the limit. The getters then expose the result, which is null
 * for a key that was absent.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter.search_in_context;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.parsing.ExpandParserUtils;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandParser;
import com.lanvebex.cv.query.expand.parsing.expand3d.Expand3DParser;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

public final class SearchInContextParser implements JSONUtils.ParserObject {

    private static final String search_in_context = "search_in_context";


    public static final String parserName = search_in_context;

    /**
     * Both stay null until their key is read; check accepts at most one of them being set.
     */
    private ExpandQueryParam expandParam;
    private Expand3DQueryParam expand3dParam;


    public void parse(final JsonParser parser, String prefix) throws ParsingException {
        // Any other key returns at once without moving the parser.
        if (!search_in_context.equals(parser.getString())) {
            return;
        }

        // event starts as null so the loop body runs at least once; the loop stops at the first
        // END_OBJECT it reads itself or when the input ends.
        JsonParser.Event event = null;
        while (parser.hasNext() && event != JsonParser.Event.END_OBJECT) {
            event = parser.next();
            switch (event) {
                case KEY_NAME:
                    switch (parser.getString()) {
                        // A repeated "expand" or "expand3d" key replaces the earlier object with a
                        // new one.
                        case "expand": {
                            expandParam = new ExpandQueryParam();
                            ExpandParserUtils.parseJSONQuery(parser, new ExpandParser.ParseExpandObjectJSONQuery(expandParam));
                            break;
                        }
                        case "expand3d": {
                            expand3dParam = new Expand3DQueryParam();
                            ExpandParserUtils.parseJSONQuery(parser, new Expand3DParser.ParseExpand3DObjectJSONQuery(expand3dParam));
                            break;
                        }
                    }
            }
        }

    }

    public void check(final long limit) throws InvalidQueryParameterException {

        if (expandParam != null && expand3dParam != null) {
            throw new InvalidQueryParameterException("Parsing query failed: Cannot specify expand and expand3d in a SearchInContext query");
        }
        if (expandParam != null) {
            // The label is set before check(limit) is delegated, so the nested check runs with the
            // label already in place.
            expandParam.setLabel(search_in_context);
            expandParam.check(limit);
        }
        if (expand3dParam != null) {
            expand3dParam.setLabel(search_in_context);
            expand3dParam.check(limit);
        }
    }

    public ExpandQueryParam getExpandParam() {
        return expandParam;
    }

    public Expand3DQueryParam getExpand3DParam() {
        return expand3dParam;
    }
}
