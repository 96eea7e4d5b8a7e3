/*
 * Reads the "timeouts" object of a request into a TimeOutsParam. It stores max_total_time,
 * max_query_time and max_hits_per_slice as integers and skips any other key along with its value.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter.timouts;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

public class TimeOutsParser implements JSONUtils.ParserObject {

    public static final String parserName = "timeouts";
    public static final String maxTotalTimeMS = "max_total_time";
    public static final String maxQueryTimeMS = "max_query_time";
    public static final String maxHitsPerSlice = "max_hits_per_slice";

    private final TimeOutsParam param;

    public TimeOutsParser(TimeOutsParam param) {
        this.param = param;
    }

    @Override
    public void parse(JsonParser parser, String currentKey) throws ParsingException {
        // Leaves the parser untouched when the current key is not "timeouts".
        if (!parserName.equals(parser.getString())) {
            return;
        }
        // A value that is not an object fails with the enclosing key as the message.
        if (parser.next() != JsonParser.Event.START_OBJECT) {
            throw new ParsingException(currentKey);
        }
        String key = null;

        // Keys missing from the request keep their -1 default, and a repeated key keeps the last
        // value read. Error keys carry a suffix, for example "timeouts_max_query_time" when
        // currentKey is "timeouts".
        while ((key = JSONUtils.parseNextKey(parser, currentKey)) != null) {
            switch (key) {
            case maxTotalTimeMS:
                param.maxTotalTimeMS = JSONUtils.parseInteger(parser, currentKey + "_" + maxTotalTimeMS);
                break;
            case maxQueryTimeMS:
                param.maxQueryTimeMS = JSONUtils.parseInteger(parser, currentKey + "_" + maxQueryTimeMS);
                break;
            case maxHitsPerSlice:
                param.maxHitsPerSlice = JSONUtils.parseInteger(parser, currentKey + "_" + maxHitsPerSlice);
                break;
            default:
                JSONUtils.skipNext(parser, null);
                break;
            }
        }
    }
}
