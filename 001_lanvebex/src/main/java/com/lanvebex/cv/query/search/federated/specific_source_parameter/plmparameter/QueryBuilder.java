/*
 * Turns a QueryParam into one UQL query named plmparameter_query. Each integer or double request
 * becomes a comparison clause through numericMinMax, numericValue or numericRange. String and
 * boolean parameters become escaped field:property:value clauses. All clauses are joined with AND
 * inside one pair of parentheses. When no parameter was added, null is returned instead of a
 * query.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter.plmparameter;

import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.matrixone.search.index.PLMParamDataModel;

//QueryBuilder for dynamic PLMParameter of 3DX
public final class QueryBuilder {

	/**
	 * Whitespace and the listed query-syntax characters get a backslash in front when they appear
	 * outside quotes.
	 */
	private static boolean needEscape(int codePoint) {

		if (Character.isWhitespace(codePoint)) {
			return true;
		}
		switch (codePoint) {
			case ':':
			case '/':
			case '[':
			case ']':
			case '{':
			case '}':
			case '=':
			case '>':
			case '<':
			case '(':
			case ')':
			case '+':
			case '-':
				return true;
			default:
				return false;
		}
	}

	/**
	 * Copies value into buffer, escaping special characters. A double quote toggles quoted mode,
	 * and inside it everything is copied as is. Outside quotes, a backslash is copied and marks
	 * the next character as already escaped. Example: a:b becomes a\:b, a\:b stays a\:b, and "a:b"
	 * is left intact.
	 */
	private static void escapeStringValue(String value, StringBuilder buffer) {
		boolean isInQuotedString = false;
		boolean escaped = false;
		int length = value.length();

		for (int offset = 0; offset < length; ) {
			int codePoint = value.codePointAt(offset);
			offset += Character.charCount(codePoint);
			if ('"' == codePoint) {
				isInQuotedString = !isInQuotedString;
				buffer.append('"');
				continue;
			}
			if (!isInQuotedString && '\\' == codePoint) {
				buffer.append('\\');
				// Toggling lets a doubled backslash cancel itself: in x\\:y the second backslash
				// clears the flag, so the colon still gets its own backslash.
				escaped = !escaped;
				continue;
			}
			if (!isInQuotedString && !escaped && needEscape(codePoint)) {
				buffer.append('\\');
			}
			buffer.appendCodePoint(codePoint);
			escaped = false;
		}
	}

	/**
	 * from picks the inclusive form: FROM gives >= or >, TO gives <= or <, and EQUAL gives =
	 * either way.
	 */
	private static String getNumericOperator(QueryParam.Operator operator, boolean from) {
		switch (operator) {
			case FROM:
				return from ? ">=" : ">";
			case TO:
				return from ? "<=" : "<";
			case EQUAL:
				return "=";
		}
		return "";
	}

	/**
	 * Appends one term of the form valueField:property followed by the operator and the number,
	 * with the property name built from minmax, iface and name.
	 */
	private static void numericMinMaxValue(StringBuilder buffer, String valueField, PLMParamDataModel.PLMParamField minmax,
										   String name, String iface, String operator, String number) {
		buffer.append(valueField).append(':');
		buffer.append(PLMParamDataModel.createPropertyName(minmax, iface, name));
		buffer.append(operator);
		buffer.append(number);
	}

	/**
	 * Builds two alternatives joined by OR. The inclusive comparison on the min or max field
	 * applies when the matching range property equals 1 or 3, and the strict comparison applies
	 * when it equals 2 or 4. For FROM on MIN with value 5 the shape is ((D:minprop>=5 AND
	 * (I:rmin=1 OR I:rmin=3)) OR (D:minprop>5 AND (I:rmin=2 OR I:rmin=4))).
	 */
	private static void numericMinMax(StringBuilder buffer, PLMParamDataModel.PLMParamField minmaxField, QueryParam.Param param, QueryParam.RequestIntDouble request) {
		PLMParamDataModel.PLMParamField rangeMinMaxField = PLMParamDataModel.PLMParamField.MIN.equals(minmaxField) ? PLMParamDataModel.PLMParamField.MIN_RANGE_PROP : PLMParamDataModel.PLMParamField.MAX_RANGE_PROP;
		buffer.append('(');
		buffer.append('(');
		numericMinMaxValue(buffer, param.getDynProp(), minmaxField, param.getTitle(), param.getInterface(), getNumericOperator(request.getOperator(), true), request.getValue());
		buffer.append(" AND ");
		buffer.append('(');
		numericMinMaxValue(buffer, QueryParam.IntegerParam.dynProp, rangeMinMaxField, param.getTitle(), param.getInterface(), "=", "1");
		buffer.append(" OR ");
		numericMinMaxValue(buffer, QueryParam.IntegerParam.dynProp, rangeMinMaxField, param.getTitle(), param.getInterface(), "=", "3");
		buffer.append(')');
		buffer.append(')');
		buffer.append(" OR ");

		buffer.append('(');
		numericMinMaxValue(buffer,  param.getDynProp(),minmaxField, param.getTitle(), param.getInterface(), getNumericOperator(request.getOperator(), false), request.getValue());
		buffer.append(" AND ");
		buffer.append('(');
		numericMinMaxValue(buffer, QueryParam.IntegerParam.dynProp, rangeMinMaxField, param.getTitle(), param.getInterface(), "=", "2");
		buffer.append(" OR ");
		numericMinMaxValue(buffer, QueryParam.IntegerParam.dynProp, rangeMinMaxField, param.getTitle(), param.getInterface(), "=", "4");
		buffer.append(')');
		buffer.append(')');
		buffer.append(')');
	}

	private static void numericValue(StringBuilder buffer,  PLMParamDataModel.PLMParamField valueField,QueryParam.Param param, QueryParam.RequestIntDouble request) {
	numericMinMaxValue(buffer,  param.getDynProp(),valueField, param.getTitle(), param.getInterface(), getNumericOperator(request.getOperator(), true), request.getValue());
	}

	/**
	 * Only FROM and TO produce a clause here; FROM tests the MIN field and TO tests the MAX field.
	 */
	private static void numericRange(StringBuilder buffer, QueryParam.Param param, QueryParam.RequestIntDouble request) {
		switch (request.getOperator()) {
			case FROM:
				numericMinMax(buffer, PLMParamDataModel.PLMParamField.MIN, param, request);
				break;
			case TO:
				numericMinMax(buffer, PLMParamDataModel.PLMParamField.MAX, param, request);
		}
	}

	private static void stringBooleanValue(StringBuilder buffer, QueryParam.Param param, String value) {
		buffer.append(param.getDynProp());
		buffer.append(':');
		buffer.append(PLMParamDataModel.createPropertyName(PLMParamDataModel.PLMParamField.VALUE, param.getInterface(), param.getTitle()));
		buffer.append(':');
		escapeStringValue(value, buffer);
	}

	/**
	 * Returns null when no parameter of any type was added, so callers must handle a missing
	 * query.
	 */
	public static SingleQuery buildPLMParameterQuery(QueryParam query) {

		if (query.isEmpty()) {
			return null;
		}

		StringBuilder buffer = new StringBuilder();

		buffer.append('(');
		for (QueryParam.IntegerParam param : query.getPLMParamInteger()) {
			for (QueryParam.RequestIntDouble request : param.request) {
				switch (request.getType()) {
					case MIN:
						numericMinMax(buffer, PLMParamDataModel.PLMParamField.MIN, param, request);
						break;
					case MAX:
						numericMinMax(buffer, PLMParamDataModel.PLMParamField.MAX, param, request);
						break;
					case VALUE:
						numericValue(buffer, PLMParamDataModel.PLMParamField.VALUE, param, request);
						break;
					case RANGE:
						numericRange(buffer, param, request);
						break;
				}
				// Every clause is followed by AND, and the last separator is removed after all
				// loops.
				buffer.append(" AND ");
			}
		}

		for (QueryParam.DoubleParam param : query.getPLMParamDouble()) {
			for (QueryParam.RequestIntDouble request : param.request) {
				switch (request.getType()) {
					case MIN:
						numericMinMax(buffer, PLMParamDataModel.PLMParamField.MIN, param, request);
						break;
					case MAX:
						numericMinMax(buffer, PLMParamDataModel.PLMParamField.MAX, param, request);
						break;
					case VALUE:
						numericValue(buffer, PLMParamDataModel.PLMParamField.VALUE, param, request);
						break;
					case RANGE:
						numericRange(buffer, param, request);
						break;
				}
				buffer.append(" AND ");
			}
		}

		for (QueryParam.StringParam param : query.getPLMParamString()) {
			stringBooleanValue(buffer, param, param.value);
			buffer.append(" AND ");
		}

		for (QueryParam.BooleanParam param : query.getPLMParamBoolean()) {
			stringBooleanValue(buffer, param, String.valueOf(param.value));
			buffer.append(" AND ");
		}

		// Drops the trailing five-character AND separator, so (A AND B AND becomes (A AND B before
		// the closing parenthesis.
		if (buffer.length() >= 5) {
			buffer.setLength(buffer.length() - 5);
		}
		buffer.append(')');

		return new SingleQuery("plmparameter_query", QueryType.UQL, buffer.toString());
	}
}
