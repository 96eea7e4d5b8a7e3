/*
 * Turns a parsed PLM parameter query into one ELLQL query string, wrapped in a SingleQuery.
 * buildPLMParameterQuery walks the integer, double, string and boolean lists of a QueryParam in
 * that order. It appends one clause per numeric request and one per string or boolean parameter,
 * all inside a single outer #and. The private helpers write into the same StringBuilder, so the
 * order of their calls is the order of the clauses in the output. Numeric clauses go through
 * numericMinMaxValue and text clauses through stringBooleanValue.
 */
package com.lanvebex.cv.query.search.federated.plmparameter;

import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.cv.query.QueryType;
import com.matrixone.search.index.PLMParamDataModel;

import java.util.Locale;

public final class QueryBuilderELLQL {
    /**
     * Maps a request operator to an ELLQL comparison. The min flag picks the inclusive form when
     * true and the exclusive form when false: FROM gives ">=" or ">", TO gives "<=" or "<", and
     * EQUAL gives "=" either way.
     */
    private static String getNumericOperator(final QueryParam.Operator o, boolean min) {
        switch (o) {
            case FROM:
                return min ? ">=" : ">";
            case TO:
                return min ? "<=" : "<";
            case EQUAL:
                return "=";
        }
        return "";
    }

    /**
     * Appends one numeric term of the form #num(dyn,property,op,value). The property name comes
     * from PLMParamDataModel.createPropertyName, built from the field, the interface and the
     * title. value is written as given, with no quoting.
     */
    private static void numericMinMaxValue(final StringBuilder builder, final String dyn, final PLMParamDataModel.PLMParamField field, final String title, final String itf, final String op, final String value) {
        builder.append("#num(");
        builder.append(dyn).append(',');
        builder.append(PLMParamDataModel.createPropertyName(field, itf, title));
        builder.append(',');
        builder.append(op);
        builder.append(',');
        builder.append(value);
        builder.append(')');
    }

    /**
     * Writes an #or of two #and branches. The first branch compares with the inclusive operator
     * and requires the stored range kind to be 1 or 3. The second compares with the exclusive
     * operator and requires kind 2 or 4. For example, FROM 10 on the MIN field gives MIN >= 10
     * with kind 1 or 3, or MIN > 10 with kind 2 or 4.
     */
    private static void numericMinMax(final StringBuilder builder, final PLMParamDataModel.PLMParamField field, final QueryParam.Param param, final QueryParam.RequestIntDouble req) {
        // The range kind is read from the range property that matches the field compared:
        // MIN_RANGE_PROP for MIN, MAX_RANGE_PROP for anything else.
        final PLMParamDataModel.PLMParamField rangeField = PLMParamDataModel.PLMParamField.MIN.equals(field) ?
                PLMParamDataModel.PLMParamField.MIN_RANGE_PROP : PLMParamDataModel.PLMParamField.MAX_RANGE_PROP;
        builder.append("#or("); // inclusive bound for range kinds 1 and 3, exclusive bound for range kinds 2 and 4
        builder.append("#and(");
        numericMinMaxValue(builder, param.getDynProp(), field, param.getTitle(), param.getInterface(), getNumericOperator(req.getOperator(), true), req.getValue());
        builder.append("#or(");
        // Range-kind terms always use the integer dyn prop, also when param is a DoubleParam.
        numericMinMaxValue(builder, QueryParam.IntegerParam.dynProp, rangeField, param.getTitle(), param.getInterface(), "=", "1");
        numericMinMaxValue(builder, QueryParam.IntegerParam.dynProp, rangeField, param.getTitle(), param.getInterface(), "=", "3");
        builder.append(')');
        builder.append(')');
        builder.append("#and(");
        numericMinMaxValue(builder, param.getDynProp(), field, param.getTitle(), param.getInterface(), getNumericOperator(req.getOperator(), false), req.getValue());
        builder.append("#or(");
        numericMinMaxValue(builder, QueryParam.IntegerParam.dynProp, rangeField, param.getTitle(), param.getInterface(), "=", "2");
        numericMinMaxValue(builder, QueryParam.IntegerParam.dynProp, rangeField, param.getTitle(), param.getInterface(), "=", "4");
        builder.append(')');
        builder.append(')');
        builder.append(')'); // end of #or
    }

    /**
     * Single comparison with no range-kind test. Because it passes true, EQUAL gives "=", FROM
     * gives ">=" and TO gives "<=" against the VALUE field.
     */
    private static void numericValue(final StringBuilder builder, final PLMParamDataModel.PLMParamField field, final QueryParam.Param param, final QueryParam.RequestIntDouble req) {
        numericMinMaxValue(builder, param.getDynProp(), field, param.getTitle(), param.getInterface(), getNumericOperator(req.getOperator(), true), req.getValue());
    }

    /**
     * For a RANGE request the operator chooses the field: FROM tests the stored MIN and TO tests
     * the stored MAX. An EQUAL operator matches no case, so it adds no clause.
     */
    private static void numericRange(final StringBuilder builder, final QueryParam.Param param, final QueryParam.RequestIntDouble req) {
        switch(req.getOperator()) {
            case FROM:
                numericMinMax(builder, PLMParamDataModel.PLMParamField.MIN, param, req);
                break;
            case TO:
                numericMinMax(builder, PLMParamDataModel.PLMParamField.MAX, param, req);
                break;
        }
    }

    /**
     * Appends #alphanum{k=2}(dyn,"property#value"). The property name and the escaped value are
     * joined by '#' inside one quoted string.
     */
    private static void stringBooleanValue(final StringBuilder builder, final QueryParam.Param param, final String value) {
        builder.append("#alphanum{k=2}(");
        builder.append(param.getDynProp());
        builder.append(',').append('"');
        builder.append(PLMParamDataModel.createPropertyName(PLMParamDataModel.PLMParamField.VALUE, param.getInterface(), param.getTitle()));
        builder.append('#');
        builder.append(escapeQuoted(value));
        builder.append('"');
        builder.append(')');
    }

    private static String escapeQuoted(final String value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would be doubled too. For example, a"b becomes a\"b.
        // String.valueOf turns a null value into the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Build an ELLQL query based on the PLM parameter query to search on PLMParameter dynamic columns.
     * @param param the PLMParameter parameters.
     * @return the SingleQuery.
     */
    public static QueryBuilderUtils.SingleQuery buildPLMParameterQuery(final QueryParam param) {
        final StringBuilder builder = new StringBuilder();
        builder.append("#and("); // Use AND query between all PLM parameters.
        // Each request becomes its own clause under the outer #and, so a range given as from 30
        // and to 100 gives two clauses, MIN-based and MAX-based, that must both hold.
        for (QueryParam.IntegerParam iparam : param.getPLMParamInteger()) {
            for (QueryParam.RequestIntDouble ridreq : iparam.request) {
                switch (ridreq.getType()) {
                    case MIN:
                        numericMinMax(builder, PLMParamDataModel.PLMParamField.MIN, iparam, ridreq);
                        break;
                    case MAX:
                        numericMinMax(builder, PLMParamDataModel.PLMParamField.MAX, iparam, ridreq);
                        break;
                    case VALUE:
                        numericValue(builder, PLMParamDataModel.PLMParamField.VALUE, iparam, ridreq);
                        break;
                    case RANGE:
                        numericRange(builder, iparam, ridreq);
                        break;
                }
            }
        }
        for (QueryParam.DoubleParam dparam : param.getPLMParamDouble()) {
            for (QueryParam.RequestIntDouble ridreq : dparam.request) {
                switch (ridreq.getType()) {
                    case MIN:
                        numericMinMax(builder, PLMParamDataModel.PLMParamField.MIN, dparam, ridreq);
                        break;
                    case MAX:
                        numericMinMax(builder, PLMParamDataModel.PLMParamField.MAX, dparam, ridreq);
                        break;
                    case VALUE:
                        numericValue(builder, PLMParamDataModel.PLMParamField.VALUE, dparam, ridreq);
                        break;
                    case RANGE:
                        numericRange(builder, dparam, ridreq);
                        break;
                }
            }
        }
        for (QueryParam.StringParam sparam : param.getPLMParamString()) {
            stringBooleanValue(builder, sparam, sparam.value);
        }
        for (QueryParam.BooleanParam sparam : param.getPLMParamBoolean()) {
            // The boolean is written as upper-case text, so true becomes "TRUE". Locale.ROOT keeps
            // the conversion the same on every default locale.
            stringBooleanValue(builder, sparam, String.valueOf(sparam.value).toUpperCase(Locale.ROOT));
        }
        // Closes the outer #and. With no parameters at all the query is just "#and()".
        builder.append(')');
        return new QueryBuilderUtils.SingleQuery("plmparameter_query", QueryType.ELLQL, builder.toString());
    }
}
