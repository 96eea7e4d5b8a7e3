/*
 * Reads the "plmparam" section of a query's JSON into a QueryParam supplied by the caller. The
 * top-level parse acts only on the "plmparam" key and passes that key's object to a parser that
 * records the retrieve flag and dispatches the "integer", "double", "string" and "boolean" groups.
 * Inside each group, every key is taken as a parameter title; a new typed parameter is filled from
 * its nested object and only then added to the QueryParam. Numeric parameters accept "interface"
 * plus "min", "max", "nominal" and "range" objects, whose "from", "to" and "equal" entries each
 * become one request; string and boolean parameters accept "interface" and "value". Each parse
 * reads the current key with getString before its value is consumed, and nested objects are handed
 * to JSONUtils.parseObject together with the parser for their keys.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter.plmparameter;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

public final class QueryParser implements JSONUtils.ParserObject {

    /**
     * Key names matched by the switch statements below; the group names also serve as the labels
     * passed to JSONUtils.parseObject.
     */
    private static final String plmparam = "plmparam";
    private static final String retrieve_plmparam = "retrieve_plmparam";
    private static final String integer_type = "integer";
    private static final String double_type = "double";
    private static final String string_type = "string";
    private static final String boolean_type = "boolean";
    private static final String itf = "interface";
    private static final String min = "min";
    private static final String max = "max";
    private static final String nominal = "nominal";
    private static final String range = "range";
    private static final String value = "value";
    private static final String from = "from";
    private static final String to = "to";
    private static final String equal = "equal";

    /**
     * Exposed as "plmparam", the only key the top-level parse acts on.
     */
    public static final String parserName = plmparam;

    /**
     * Every nested parser writes into this instance, so the caller reads the results from the
     * object it passed in.
     */
    private final QueryParam param;

    /**
     * Turns one bound object such as {"from": 3, "to": 9} into requests on an IntegerParam,
     * stamping each request with the bound type its creator chose.
     */
    private static class ParserPLMParameterIntegerRequest implements JSONUtils.ParserObject {


        private final QueryParam.Type type;
        private final QueryParam.IntegerParam param;

        ParserPLMParameterIntegerRequest(final QueryParam.Type type, final QueryParam.IntegerParam param) {
            this.type = type;
            this.param = param;
        }


        public void parse(final JsonParser parser, String prefix) throws ParsingException {
            // Each of "from", "to" and "equal" yields a separate RequestInt; under "min", {"from":
            // 3, "to": 9} adds two requests, MIN/FROM/3 and MIN/TO/9. A repeated key adds another
            // request, and keys outside these three match no case and add nothing.
            switch (parser.getString()) {
                case from: {
                    final QueryParam.RequestInt ri = new QueryParam.RequestInt();
                    ri.type = this.type;
                    ri.operator = QueryParam.Operator.FROM;
                    ri.value = JSONUtils.parseInteger(parser, prefix + "_from");
                    this.param.addRequest(ri);
                    break;
                }
                case to: {
                    final QueryParam.RequestInt ri = new QueryParam.RequestInt();
                    ri.type = this.type;
                    ri.operator = QueryParam.Operator.TO;
                    ri.value = JSONUtils.parseInteger(parser, prefix + "_to");
                    this.param.addRequest(ri);
                    break;
                }
                case equal: {
                    final QueryParam.RequestInt ri = new QueryParam.RequestInt();
                    ri.type = this.type;
                    ri.operator = QueryParam.Operator.EQUAL;
                    ri.value = JSONUtils.parseInteger(parser, prefix + "_equal");
                    this.param.addRequest(ri);
                    break;
                }
            }
        }
    }

    /**
     * Same scheme as the integer version, but values are read with parseDouble into RequestDouble
     * objects on a DoubleParam.
     */
    private static class ParserPLMParameterDoubleRequest implements JSONUtils.ParserObject {


        private final QueryParam.Type type;
        private final QueryParam.DoubleParam param;

        ParserPLMParameterDoubleRequest(final QueryParam.Type type,
                                        final QueryParam.DoubleParam param) {
            this.type = type;
            this.param = param;
        }

        public void parse(final JsonParser parser, String prefix) throws ParsingException {
            switch (parser.getString()) {
                case from: {
                    final QueryParam.RequestDouble rd = new QueryParam.RequestDouble();
                    rd.type = this.type;
                    rd.operator = QueryParam.Operator.FROM;
                    rd.value = JSONUtils.parseDouble(parser, prefix + "_from");
                    this.param.addRequest(rd);
                    break;
                }
                case to: {
                    final QueryParam.RequestDouble ri = new QueryParam.RequestDouble();
                    ri.type = this.type;
                    ri.operator = QueryParam.Operator.TO;
                    ri.value = JSONUtils.parseDouble(parser, prefix + "_to");
                    this.param.addRequest(ri);
                    break;
                }
                case equal: {
                    final QueryParam.RequestDouble rd = new QueryParam.RequestDouble();
                    rd.type = this.type;
                    rd.operator = QueryParam.Operator.EQUAL;
                    rd.value = JSONUtils.parseDouble(parser, prefix + "_equal");
                    this.param.addRequest(rd);
                    break;
                }
            }
        }
    }

    /**
     * Handles one entry of the "integer" group, where the entry's key is the parameter's title.
     */
    private static class ParserPLMParameterInteger implements JSONUtils.ParserObject {
        final QueryParam param;

        public ParserPLMParameterInteger(final QueryParam param) {
            this.param = param;
        }


        /**
         * The local param hides the field, so this.param is the shared QueryParam. The
         * IntegerParam is added only after its nested object has been parsed, so it is complete
         * when handed over; each title key produces its own IntegerParam.
         */
        public void parse(final JsonParser parser, String prefix) throws ParsingException {
            final QueryParam.IntegerParam param = new QueryParam.IntegerParam();
            param.title = parser.getString();
            JSONUtils.parseObject(parser, integer_type, new ParserPLMParameterIntegerTitle(param));
            this.param.addPLMParamInteger(param);
        }

        private static class ParserPLMParameterIntegerTitle implements JSONUtils.ParserObject {
            final QueryParam.IntegerParam param;

            ParserPLMParameterIntegerTitle(final QueryParam.IntegerParam param) {
                this.param = param;
            }


            public void parse(final JsonParser parser, String prefix) throws ParsingException {
                final String string = parser.getString();
                // "min" and "max" map to MIN and MAX, "nominal" to VALUE and "range" to RANGE. All
                // four pass the same IntegerParam, so {"min": {"from": 1}, "range": {"to": 4}}
                // leaves MIN/FROM/1 and RANGE/TO/4 on one parameter.
                switch (string) {
                    case itf:
                        // If "interface" appears twice, the later value overwrites the earlier
                        // one.
                        this.param.itf = JSONUtils.parseString(parser, prefix + "_interface");
                        break;
                    case min:
                        JSONUtils.parseObject(parser, string, new ParserPLMParameterIntegerRequest(QueryParam.Type.MIN, param));
                        break;
                    case max:
                        JSONUtils.parseObject(parser, string, new ParserPLMParameterIntegerRequest(QueryParam.Type.MAX, param));
                        break;
                    case nominal:
                        JSONUtils.parseObject(parser, string, new ParserPLMParameterIntegerRequest(QueryParam.Type.VALUE, param));
                        break;
                    case range:
                        JSONUtils.parseObject(parser, string, new ParserPLMParameterIntegerRequest(QueryParam.Type.RANGE, param));
                        break;
                }
            }
        }
    }

    /**
     * Mirrors the integer branch for the "double" group, building a DoubleParam per title.
     */
    private static class ParserPLMParameterDouble implements JSONUtils.ParserObject {
        final QueryParam param;

        public ParserPLMParameterDouble(final QueryParam param) {
            this.param = param;
        }


        /**
         * As with integers, the DoubleParam is added to the shared QueryParam only after its
         * nested object is fully parsed.
         */
        public void parse(final JsonParser parser, String prefix) throws ParsingException {
            final QueryParam.DoubleParam param = new QueryParam.DoubleParam();
            param.title = parser.getString();
            JSONUtils.parseObject(parser, double_type, new ParserPLMParameterDoubleTitle(param));
            this.param.addPLMParamDouble(param);
        }

        private static class ParserPLMParameterDoubleTitle implements JSONUtils.ParserObject {
            final QueryParam.DoubleParam param;

            ParserPLMParameterDoubleTitle(final QueryParam.DoubleParam param) {
                this.param = param;
            }

            public void parse(final JsonParser parser, String prefix) throws ParsingException {
                final String string = parser.getString();
                switch (string) {
                    case itf:
                        this.param.itf = JSONUtils.parseString(parser, prefix + "_interface");
                        break;
                    case min:
                        JSONUtils.parseObject(parser, string, new ParserPLMParameterDoubleRequest(QueryParam.Type.MIN, param));
                        break;
                    case max:
                        JSONUtils.parseObject(parser, string, new ParserPLMParameterDoubleRequest(QueryParam.Type.MAX, param));
                        break;
                    case nominal:
                        JSONUtils.parseObject(parser, string, new ParserPLMParameterDoubleRequest(QueryParam.Type.VALUE, param));
                        break;
                    case range:
                        JSONUtils.parseObject(parser, string, new ParserPLMParameterDoubleRequest(QueryParam.Type.RANGE, param));
                        break;
                }
            }
        }
    }

    /**
     * String parameters carry only an interface and a single value; there are no bound objects and
     * no requests.
     */
    private static class ParserPLMParameterString implements JSONUtils.ParserObject {
        private final QueryParam param;

        public ParserPLMParameterString(final QueryParam param) {
            this.param = param;
        }

        public void parse(final JsonParser parser, String prefix) throws ParsingException {
            final QueryParam.StringParam param = new QueryParam.StringParam();
            param.title = parser.getString();
            // The StringParam is filled from the nested object before addPLMParamString receives
            // it.
            JSONUtils.parseObject(parser, string_type, new ParserPLMParameterStringTitle(param));
            this.param.addPLMParamString(param);
        }

        private static class ParserPLMParameterStringTitle implements JSONUtils.ParserObject {
            final QueryParam.StringParam param;

            ParserPLMParameterStringTitle(final QueryParam.StringParam param) {
                this.param = param;
            }

            public void parse(final JsonParser parser, String prefix) throws ParsingException {
                switch (parser.getString()) {
                    case itf:
                        this.param.itf = JSONUtils.parseString(parser, prefix + "_interface");
                        break;
                    case value:
                        this.param.value = JSONUtils.parseString(parser, prefix + "_value");
                        break;
                }
            }
        }
    }

    /**
     * Boolean parameters follow the string layout, but their value is read with parseBool.
     */
    private static class ParserPLMParameterBoolean implements JSONUtils.ParserObject {
        final QueryParam param;

        public ParserPLMParameterBoolean(final QueryParam param) {
            this.param = param;
        }

        public void parse(final JsonParser parser, String prefix) throws ParsingException {
            final QueryParam.BooleanParam param = new QueryParam.BooleanParam();
            param.title = parser.getString();
            JSONUtils.parseObject(parser, boolean_type, new ParserPLMParameterBooleanTitle(param));
            this.param.addPLMParamBoolean(param);
        }

        private static class ParserPLMParameterBooleanTitle implements JSONUtils.ParserObject {
            final QueryParam.BooleanParam param;

            ParserPLMParameterBooleanTitle(final QueryParam.BooleanParam param) {
                this.param = param;
            }

            public void parse(final JsonParser parser, String prefix) throws ParsingException {
                switch (parser.getString()) {
                    case itf:
                        this.param.itf = JSONUtils.parseString(parser, prefix + "_interface");
                        break;
                    case value:
                        this.param.value = JSONUtils.parseBool(parser, prefix + "_value");
                        break;
                }
            }
        }
    }

    /**
     * Dispatches the keys found directly inside the "plmparam" object.
     */
    private static class ParserPLMParameter implements JSONUtils.ParserObject {

        final QueryParam param;

        ParserPLMParameter(final QueryParam param) {
            this.param = param;
        }


        public void parse(final JsonParser parser, String prefix) throws ParsingException {
            final String string = parser.getString();
            switch (string) {
                case retrieve_plmparam:
                    // The label given to parseBool is the fixed key name rather than the incoming
                    // prefix.
                    this.param.setRetrievePLMParam(
                            JSONUtils.parseBool(parser, retrieve_plmparam)
                    );
                    break;
                // Each group parser receives the same QueryParam, so several groups in one query
                // all add to one instance.
                case integer_type:
                    JSONUtils.parseObject(parser, string, new ParserPLMParameterInteger(this.param));
                    break;
                case double_type:
                    JSONUtils.parseObject(parser, string, new ParserPLMParameterDouble(this.param));
                    break;
                case string_type:
                    JSONUtils.parseObject(parser, string, new ParserPLMParameterString(this.param));
                    break;
                case boolean_type:
                    JSONUtils.parseObject(parser, string, new ParserPLMParameterBoolean(this.param));
                    break;
            }
        }
    }

    public QueryParser(final QueryParam param) {
        this.param = param;
    }


    /**
     * Keys other than "plmparam" match no case and leave the QueryParam untouched.
     */
    public void parse(final JsonParser parser, String prefix) throws ParsingException {
        String string = parser.getString();
        switch (string) {
            case plmparam:
                JSONUtils.parseObject(parser, string, new ParserPLMParameter(this.param));
                break;
        }
	}

}
