/*
 * Holds the PLM parameter filters that QueryParser fills and QueryBuilderELLQL turns into ELLQL.
 * The filters sit in four typed lists: integer, double, string and boolean. Each entry carries a
 * title, an interface name and either a list of numeric requests or a single value. The add
 * methods run a check() on each entry and request and throw ParsingException when it fails, so the
 * builder sees only entries with a non-empty title and interface. A separate flag records whether
 * PLM parameters should be retrieved.
 */
package com.lanvebex.cv.query.search.federated.plmparameter;

import com.lanvebex.federated_search.exceptions.ParsingException;
import com.matrixone.search.index.PLMParamDataModel;

import java.util.ArrayList;
import java.util.List;

public final class QueryParam {
    public enum Operator {
        FROM,
        TO,
        EQUAL
    }

    /**
     * MIN, MAX and VALUE come from the JSON keys min, max and nominal and select the MIN, MAX and
     * VALUE fields in the builder. For RANGE, the builder chooses the field from the operator.
     */
    public enum Type {
        MIN,
        MAX,
        VALUE,
        RANGE
    }

    /**
     * Common view of integer and double requests, so the builder can treat both alike; getValue
     * gives the number as query text.
     */
    public interface RequestIntDouble {
        Operator getOperator();
        Type getType();
        String getValue();
    }

    public static final class RequestInt implements RequestIntDouble {
        public Operator operator;
        public Type type;
        public int value;
        @Override
        public Operator getOperator() {
            return operator;
        }
        @Override
        public Type getType() {
            return type;
        }
        @Override
        public String getValue() {
            // int formatting, for example 50 gives "50" and -10 gives "-10".
            return String.valueOf(value);
        }
        /**
         * A request is valid only once both operator and type are set; value always has a
         * primitive default.
         */
        boolean check() {
            return operator != null && type != null;
        }
    }

    public static final class RequestDouble implements RequestIntDouble {
        public Operator operator;
        public Type type;
        public double value;
        @Override
        public Operator getOperator() {
            return operator;
        }
        @Override
        public Type getType() {
            return type;
        }
        @Override
        public String getValue() {
            // Double formatting always has a decimal part, for example 150 gives "150.0" and 2.
            // gives "2.0".
            return String.valueOf(value);
        }
        boolean check() {
            return operator != null && type != null;
        }
    }

    public interface Param {
        String getDynProp();
        String getTitle();
        String getInterface();
    }

    public static final class IntegerParam implements Param {
        /**
         * Package-private rather than private because QueryBuilderELLQL reads it directly for the
         * range-kind terms of both integer and double parameters.
         */
        static String dynProp = "sxiclass_" + PLMParamDataModel.PLMParamType.INTEGER.getName();
        public String title;
        public String itf;
        public List<RequestInt> request = new ArrayList<>();

        /**
         * Rejects a request without operator or type with ParsingException; otherwise it returns
         * the result of List.add.
         */
        public boolean addRequest(RequestInt req) throws ParsingException {
            if (!req.check()) {
                throw new ParsingException("Invalid PLMParameter Integer value");
            }
            return request.add(req);
        }

        @Override
        public String getDynProp() {
            return dynProp;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getInterface() {
            return itf;
        }

        /**
         * An integer parameter also needs at least one request, so one that gives only an
         * interface is rejected when added to QueryParam.
         */
        boolean check() {
            return title != null && !title.isEmpty() && itf != null && !itf.isEmpty() && !request.isEmpty();
        }
    }

    public static final class DoubleParam implements Param {
        private static String dynProp = "sxiclass_" + PLMParamDataModel.PLMParamType.DOUBLE.getName();
        public String title;
        public String itf;
        /**
         * Filled by ParserPLMParameterDoubleRequest before the parameter itself is checked and
         * added.
         */
        public List<RequestDouble> request = new ArrayList<>();

        public boolean addRequest(RequestDouble req) throws ParsingException {
            if (!req.check()) {
                throw new ParsingException("Invalid PLMParameter Double value");
            }
            return request.add(req);
        }

        @Override
        public String getDynProp() {
            return dynProp;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getInterface() {
            return itf;
        }

        boolean check() {
            return title != null && !title.isEmpty() && itf != null && !itf.isEmpty() && !request.isEmpty();
        }
    }

    public static final class StringParam implements Param {
        private static String dynProp = "sxiclass_" + PLMParamDataModel.PLMParamType.STRING.getName();
        public String title;
        public String itf;
        public String value;

        @Override
        public String getDynProp() {
            return dynProp;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getInterface() {
            return itf;
        }

        boolean check() {
            // Unlike the numeric parameters, a string parameter needs a non-empty value rather
            // than requests.
            return title != null && !title.isEmpty() && itf != null && !itf.isEmpty() && value != null && !value.isEmpty();
        }
    }

    public static final class BooleanParam implements Param {
        private static String dynProp = "sxiclass_" + PLMParamDataModel.PLMParamType.BOOLEAN.getName();
        public String title;
        public String itf;
        /**
         * Primitive, so it defaults to false when the JSON omits "value".
         */
        public boolean value;

        @Override
        public String getDynProp() {
            return dynProp;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getInterface() {
            return itf;
        }

        boolean check() {
            // value is not tested because a primitive boolean always holds true or false.
            return title != null && !title.isEmpty() && itf != null && !itf.isEmpty();
        }
    }

    /**
     * Set from "retrieve_plmparam"; defaults to false when that key is absent.
     */
    private boolean retrievePLMParam = false;
    private final List<IntegerParam> plmparamInteger = new ArrayList<>();
    private final List<DoubleParam> plmparamDouble = new ArrayList<>();
    private final List<StringParam> plmparamString = new ArrayList<>();
    private final List<BooleanParam> plmparamBoolean = new ArrayList<>();

    /**
     * Each add method follows the same rule: a null or failing entry throws ParsingException, and
     * a valid one is appended. Duplicate titles are not detected, so two entries with the same
     * title both reach the query.
     */
    public boolean addPLMParamInteger(IntegerParam param) throws ParsingException {
        if (param != null && param.check()) {
            return plmparamInteger.add(param);
        }
        throw new ParsingException("Invalid Integer PLMParameter");
    }

    public boolean addPLMParamDouble(DoubleParam param) throws ParsingException {
        if (param != null && param.check()) {
            return plmparamDouble.add(param);
        }
        throw new ParsingException("Invalid Double PLMParameter");
    }

    public boolean addPLMParamString(StringParam param) throws ParsingException {
        if (param != null && param.check()) {
            return plmparamString.add(param);
        }
        throw new ParsingException("Invalid String PLMParameter");
    }

    public boolean addPLMParamBoolean(BooleanParam param) throws ParsingException {
        if (param != null && param.check()) {
            return plmparamBoolean.add(param);
        }
        throw new ParsingException("Invalid Boolean PLMParameter");
    }

    public List<IntegerParam> getPLMParamInteger() {
        // Returns the live list itself, so changes made by callers show up in this object.
        return plmparamInteger;
    }

    public List<DoubleParam> getPLMParamDouble() {
        return plmparamDouble;
    }

    public List<StringParam> getPLMParamString() {
        return plmparamString;
    }

    public List<BooleanParam> getPLMParamBoolean() {
        return plmparamBoolean;
    }

    public boolean getRetrievePLMParam() {
        return retrievePLMParam;
    }

    public void setRetrievePLMParam(boolean retrievePLMParam) {
        this.retrievePLMParam = retrievePLMParam;
    }

    /**
     * Check if the PLM parameter query contains parameters.
     * @return true if no parameter are set, false otherwise.
     */
    public boolean isEmpty() {
        // Only the four lists count here; the retrievePLMParam flag has no effect on emptiness.
        return plmparamInteger.isEmpty() && plmparamDouble.isEmpty() && plmparamString.isEmpty() && plmparamBoolean.isEmpty();
    }
}
