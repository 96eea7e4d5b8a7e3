/*
 * Reads the "plmparam" object of a JSON request into a QueryParam, using the nested object layout
 * shown in the class comment. Each level of that layout has its own ParserObject, and
 * JSONUtils.parseObject calls it once per key. The top level handles retrieve_plmparam and the
 * four type sections; each type section handles one parameter title; each title handles interface,
 * value or the min, max, nominal and range objects. A typed parameter is filled completely before
 * it is handed to QueryParam's add method, which validates it. Keys that match no case set
 * nothing.
 */
package com.lanvebex.cv.query.search.federated.plmparameter;

import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.JSONUtils.ParserObject;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;

/**
 * <pre>{@code
 * "plmparam": {
 *   "retrieve_plmparam": true,
 *   "boolean" : {"enum planarity" : {"interface" : "Statistical Process Control", "value" : true}},
 *   "string" : {"part size" : {"interface" : "Statistical Process Control", "value" : "big"}},
 *   "integer" : {"serie number" : {"interface" : "Statistical Process Control",
 *                              "range" :  {"from" : 30, "to" : 100},
 *                              "nominal" : {"equal" : 50},
 *                              "max" : {"to" : 10},
 *                              "min" : {"from" : -10}
 *                             },
 *                "lower settings range" : {"interface" : "Statistical Process Control", "min" : {"to" : 0}}
 *            },
 *   "double" : {"flatness" : {"interface" : "Statistical Process Control",
 *                              "range" :  {"from" : 3.5, "to" : 10.5},
 *                              "max" : {"to" : 150},
 *                              "min" : {"from" : 2.}
 *                             }
 *              }
 * }
 * }</pre>
 */
public final class QueryParser implements ParserObject {

    /**
     * These are compile-time constants because the switch statements below use them as case
     * labels; they are also the literal JSON keys.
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
     * Parses a min, max, nominal or range object for an integer parameter. The Type is fixed by
     * the key that opened the object, and each from, to or equal key adds one separate request to
     * the shared IntegerParam.
     */
    private static class ParserPLMParameterIntegerRequest implements ParserObject {
        private final QueryParam.Type type;
        private final QueryParam.IntegerParam param;
        ParserPLMParameterIntegerRequest(final QueryParam.Type type, final QueryParam.IntegerParam param) {
            this.type = type;
            this.param = param;
        }
        @Override
        public void parse(JsonParser parser, String parameterPart) throws ParsingException {
            // parser.getString() is the current key. A key other than from, to or equal adds no
            // request.
            switch (parser.getString()) {
                case from: {
                    QueryParam.RequestInt req = new QueryParam.RequestInt();
                    req.type = this.type;
                    req.operator = QueryParam.Operator.FROM;
                    // The label passed to JSONUtils is parameterPart with the key appended, for
                    // example "min_from".
                    req.value = JSONUtils.parseInteger(parser, parameterPart + '_' + from);
                    // The request always has operator and type set here, so addRequest's check
                    // passes.
                    this.param.addRequest(req);
                }
                break;
                case to: {
                    QueryParam.RequestInt req = new QueryParam.RequestInt();
                    req.type = this.type;
                    req.operator = QueryParam.Operator.TO;
                    req.value = JSONUtils.parseInteger(parser, parameterPart + '_' + to);
                    this.param.addRequest(req);
                }
                break;
                case equal: {
                    QueryParam.RequestInt req = new QueryParam.RequestInt();
                    req.type = this.type;
                    req.operator = QueryParam.Operator.EQUAL;
                    req.value = JSONUtils.parseInteger(parser, parameterPart + '_' + equal);
                    this.param.addRequest(req);
                }
                break;
            }
        }
    }

    /**
     * Same as the integer request parser, but values are read with JSONUtils.parseDouble into
     * RequestDouble.
     */
    private static class ParserPLMParameterDoubleRequest implements ParserObject {
        private final QueryParam.Type type;
        private final QueryParam.DoubleParam param;
        ParserPLMParameterDoubleRequest(final QueryParam.Type type, final QueryParam.DoubleParam param) {
            this.type = type;
            this.param = param;
        }
        @Override
        public void parse(JsonParser parser, String parameterPart) throws ParsingException {
            switch (parser.getString()) {
                case from: {
                    QueryParam.RequestDouble req = new QueryParam.RequestDouble();
                    req.type = this.type;
                    req.operator = QueryParam.Operator.FROM;
                    req.value = JSONUtils.parseDouble(parser, parameterPart + '_' + from);
                    this.param.addRequest(req);
                }
                break;
                case to: {
                    QueryParam.RequestDouble req = new QueryParam.RequestDouble();
                    req.type = this.type;
                    req.operator = QueryParam.Operator.TO;
                    req.value = JSONUtils.parseDouble(parser, parameterPart + '_' + to);
                    this.param.addRequest(req);
                }
                break;
                case equal: {
                    QueryParam.RequestDouble req = new QueryParam.RequestDouble();
                    req.type = this.type;
                    req.operator = QueryParam.Operator.EQUAL;
                    req.value = JSONUtils.parseDouble(parser, parameterPart + '_' + equal);
                    this.param.addRequest(req);
                }
                break;
            }
        }
    }

    /**
     * Handles the "integer" section, where each key is a parameter title whose value is an object.
     */
    private static class ParserPLMParameterInteger implements ParserObject {
        final QueryParam param;
        public ParserPLMParameterInteger(final QueryParam param_) {
            this.param = param_;
        }

        /**
         * Fills one IntegerParam from the keys of its title object. Each of min, max, nominal and
         * range starts a nested request parser bound to the same param.
         */
        private static class ParserPLMParameterIntegerTitle implements ParserObject {
            final QueryParam.IntegerParam param;
            ParserPLMParameterIntegerTitle(final QueryParam.IntegerParam param_) {
                this.param = param_;
            }
            @Override
            public void parse(JsonParser parser, String parameterPart) throws ParsingException {
                final String str = parser.getString();
                switch (str) {
                    case itf:
                        this.param.itf = JSONUtils.parseString(parser, parameterPart + '_' + itf);
                        break;
                    case min:
                        // str is passed as the parameterPart, so request labels read like
                        // "min_from".
                        JSONUtils.parseObject(parser, str, new ParserPLMParameterIntegerRequest(QueryParam.Type.MIN, this.param));
                        break;
                    case max:
                        JSONUtils.parseObject(parser, str, new ParserPLMParameterIntegerRequest(QueryParam.Type.MAX, this.param));
                        break;
                    case nominal:
                        JSONUtils.parseObject(parser, str, new ParserPLMParameterIntegerRequest(QueryParam.Type.VALUE, this.param));
                        break;
                    case range:
                        JSONUtils.parseObject(parser, str, new ParserPLMParameterIntegerRequest(QueryParam.Type.RANGE, this.param));
                        break;
                }
            }
        }

        @Override
        public void parse(JsonParser parser, String parameterPart) throws ParsingException {
            final QueryParam.IntegerParam param = new QueryParam.IntegerParam();
            // The key under "integer" is used as the parameter title.
            param.title = parser.getString();
            JSONUtils.parseObject(parser, integer_type, new ParserPLMParameterIntegerTitle(param));
            // The parameter is added only after its whole object has been read, because check()
            // needs the interface and at least one request. Adding it earlier would reject every
            // valid entry.
            this.param.addPLMParamInteger(param);
        }
    }

    /**
     * Handles the "double" section, in the same way as the integer one but with DoubleParam and
     * the double request parser.
     */
    private static class ParserPLMParameterDouble implements ParserObject {
        final QueryParam param;
        public ParserPLMParameterDouble(final QueryParam param_) {
            this.param = param_;
        }

        private static class ParserPLMParameterDoubleTitle implements ParserObject {
            final QueryParam.DoubleParam param;
            ParserPLMParameterDoubleTitle(final QueryParam.DoubleParam param_) {
                this.param = param_;
            }
            @Override
            public void parse(JsonParser parser, String parameterPart) throws ParsingException {
                final String str = parser.getString();
                switch (str) {
                    case itf:
                        this.param.itf = JSONUtils.parseString(parser, parameterPart + '_' + itf);
                        break;
                    case min:
                        JSONUtils.parseObject(parser, str, new ParserPLMParameterDoubleRequest(QueryParam.Type.MIN, this.param));
                        break;
                    case max:
                        JSONUtils.parseObject(parser, str, new ParserPLMParameterDoubleRequest(QueryParam.Type.MAX, this.param));
                        break;
                    case nominal:
                        JSONUtils.parseObject(parser, str, new ParserPLMParameterDoubleRequest(QueryParam.Type.VALUE, this.param));
                        break;
                    case range:
                        JSONUtils.parseObject(parser, str, new ParserPLMParameterDoubleRequest(QueryParam.Type.RANGE, this.param));
                        break;
                }
            }
        }

        @Override
        public void parse(JsonParser parser, String parameterPart) throws ParsingException {
            final QueryParam.DoubleParam param = new QueryParam.DoubleParam();
            param.title = parser.getString();
            // Filled first and validated on the next line, as in the integer case.
            JSONUtils.parseObject(parser, double_type, new ParserPLMParameterDoubleTitle(param));
            this.param.addPLMParamDouble(param);
        }
    }

    /**
     * Handles the "string" section; each title object carries an interface and a text value, and
     * has no request objects.
     */
    private static class ParserPLMParameterString implements ParserObject {
        private final QueryParam param;
        public ParserPLMParameterString(final QueryParam param_) {
            this.param = param_;
        }

        private static class ParserPLMParameterStringTitle implements ParserObject {
            final QueryParam.StringParam param;
            ParserPLMParameterStringTitle(final QueryParam.StringParam param_) {
                this.param = param_;
            }
            @Override
            public void parse(JsonParser parser, String parameterPart) throws ParsingException {
                switch (parser.getString()) {
                    case itf:
                        this.param.itf = JSONUtils.parseString(parser, parameterPart + '_' + itf);
                        break;
                    case value:
                        // A second "value" key in the same object replaces the first.
                        this.param.value = JSONUtils.parseString(parser, parameterPart + '_' + value);
                        break;
                }
            }
        }

        @Override
        public void parse(JsonParser parser, String parameterPart) throws ParsingException {
            final QueryParam.StringParam param = new QueryParam.StringParam();
            param.title = parser.getString();
            JSONUtils.parseObject(parser, string_type, new ParserPLMParameterStringTitle(param));
            // Throws ParsingException unless both interface and a non-empty value were given.
            this.param.addPLMParamString(param);
        }
    }

    private static class ParserPLMParameterBoolean implements ParserObject {
        final QueryParam param;
        public ParserPLMParameterBoolean(final QueryParam param_) {
            this.param = param_;
        }

        /**
         * Reads interface and value for one boolean parameter; a missing value leaves the default
         * false.
         */
        private static class ParserPLMParameterBooleanTitle implements ParserObject {
            final QueryParam.BooleanParam param;
            ParserPLMParameterBooleanTitle(final QueryParam.BooleanParam param_) {
                this.param = param_;
            }
            @Override
            public void parse(JsonParser parser, String parameterPart) throws ParsingException {
                switch (parser.getString()) {
                    case itf:
                        this.param.itf = JSONUtils.parseString(parser, parameterPart + '_' + itf);
                        break;
                    case value:
                        this.param.value = JSONUtils.parseBool(parser, parameterPart + '_' + value);
                        break;
                }
            }
        }

        @Override
        public void parse(JsonParser parser, String parameterPart) throws ParsingException {
            final QueryParam.BooleanParam param = new QueryParam.BooleanParam();
            param.title = parser.getString();
            JSONUtils.parseObject(parser, boolean_type, new ParserPLMParameterBooleanTitle(param));
            // Only title and interface are required here, so an entry without "value" is accepted
            // as false.
            this.param.addPLMParamBoolean(param);
        }
    }

    /**
     * Dispatches the keys directly inside "plmparam" to the retrieve flag or to the parser for one
     * type section.
     */
    private static class ParserPLMParameter implements ParserObject {
        final QueryParam param;

        ParserPLMParameter(final QueryParam param_) {
            this.param = param_;
        }

        @Override
        public void parse(JsonParser parser, String parameterPart) throws ParsingException {
            final String str = parser.getString();
            switch (str) {
                case retrieve_plmparam:
                    this.param.setRetrievePLMParam(JSONUtils.parseBool(parser, retrieve_plmparam));
                    break;
                case integer_type:
                    // All parameters from every type section are added to the same QueryParam.
                    JSONUtils.parseObject(parser, str, new ParserPLMParameterInteger(this.param));
                    break;
                case double_type:
                    JSONUtils.parseObject(parser, str, new ParserPLMParameterDouble(this.param));
                    break;
                case string_type:
                    JSONUtils.parseObject(parser, str, new ParserPLMParameterString(this.param));
                    break;
                case boolean_type:
                    JSONUtils.parseObject(parser, str, new ParserPLMParameterBoolean(this.param));
                    break;
            }
        }
    }

    /**
     * Stays null until a "plmparam" key is seen.
     */
    private QueryParam param = null;

    /**
     * Returns null when the input had no "plmparam" key.
     */
    public QueryParam getQueryParam() {
        return this.param;
    }

    @Override
    public void parse(JsonParser parser, String parameterPart) throws ParsingException {
        // Scans every event in the stream and reacts only to the "plmparam" key name; all other
        // events pass by without effect.
        while (parser.hasNext()) {
            final JsonParser.Event event = parser.next();
            if (event == JsonParser.Event.KEY_NAME) {
                final String str = parser.getString();
                switch (str) {
                    case plmparam:
                        // A fresh QueryParam is created for each "plmparam" key, so if the key
                        // appears more than once only the last one is kept.
                        this.param = new QueryParam();
                        JSONUtils.parseObject(parser, str, new ParserPLMParameter(this.param));
                        break;
                }
            }
        }
    }
}
