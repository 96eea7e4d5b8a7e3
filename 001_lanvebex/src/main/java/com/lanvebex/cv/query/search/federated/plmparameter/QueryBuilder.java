/*
 * Turns a QueryParam of PLM parameter criteria into one UQL query. Integer and double criteria
 * become numeric comparisons on the parameter's min, max or value property. MIN and MAX criteria
 * also check a range property that decides whether the bound is inclusive or strict. String and
 * boolean criteria become escaped value matches. All terms are joined with AND inside one pair of
 * parentheses.
 */
package com.lanvebex.cv.query.search.federated.plmparameter;

import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.cv.query.QueryType;
import com.matrixone.search.index.PLMParamDataModel;

public final class QueryBuilder {

	/**
	 * Whitespace and the listed grouping and operator characters need a backslash in an unquoted
	 * value; every other character is copied as is.
	 */
	private static boolean needEscape(int c) {
		if (Character.isWhitespace(c)) {
			return true;
		}

		switch (c) {
			/* Grouping */
		case '(':
		case ')':
		case '[':
		case ']':

			/* Numeric range operators */
		case '<':
		case '>':
			/* Negation and inequality. */
		case '-':
			/* Numeric matching operators */
		case '+':
		case '=':
			/* Avoid special meaning inside value. */
		case ':':
		case '{':
		case '}':
		case '/':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Escaping all values between colons.
	 */
	private static void escapeStringValue(String s, StringBuilder sQuery) {
		// Backslashes may be inserted before chars returned by needEscape.

		int i = 0;
		int len = s.length();

		boolean inString = false;
		boolean previousIsBackslash = false;
		// Walks code points so that supplementary characters stay whole. A double quote toggles a
		// quoted span whose content is copied unchanged. Outside quotes, a backslash toggles
		// previousIsBackslash, so a character after an odd run of backslashes counts as already
		// escaped. Example: a b(c gives a\ b\(c, \( stays \(, and \\( gives \\\(.
		while (i < len) {
			final int c = s.codePointAt(i);
			i += Character.charCount(c);

			if (c == '\"') {
				inString = !inString;
				sQuery.append('"');
			} else if (!inString && c == '\\') {
				previousIsBackslash = !previousIsBackslash;
				sQuery.append('\\');
			} else {
				if (!inString && !previousIsBackslash && QueryBuilder.needEscape(c)) {
					sQuery.append('\\');
				}

				sQuery.appendCodePoint(c);
				previousIsBackslash = false;
			}
		}
	}

	/**
	 * FROM and TO map to lower and upper bounds, inclusive when equal is true. EQUAL gives =
	 * either way, and any other operator gives an empty string.
	 */
	private static String getNumericOperator(QueryParam.Operator operator, boolean equal) {
		switch (operator) {
		case FROM:
			return equal ? ">=" : ">";
		case TO:
			return equal ? "<=" : "<";
		case EQUAL:
			return "=";
		}

		return "";
	}

	/**
	 * Appends one term: dynamicProperty, a colon, the property name, then operator and value, for
	 * example dp:NAME>=5.
	 */
	private static void numericMinMaxValue(StringBuilder sb, String dynamicProperty,
			PLMParamDataModel.PLMParamField minmax, String title, String interfaceName, String operator,
			String value) {

		sb.append(dynamicProperty).append(':');
		sb.append(PLMParamDataModel.createPropertyName(minmax, interfaceName, title));
		sb.append(operator);
		sb.append(value);
	}

	private static void numericMinMax(StringBuilder sb, PLMParamDataModel.PLMParamField minmax,
			QueryParam.Param valuePlmParam, QueryParam.RequestIntDouble requestIntegerDouble) {

		// The companion range property holds a code for the kind of bound. MIN reads
		// MIN_RANGE_PROP and anything else reads MAX_RANGE_PROP. It is always read through
		// IntegerParam.dynProp, even for double parameters.
		final PLMParamDataModel.PLMParamField minmaxRangeCase = PLMParamDataModel.PLMParamField.MIN.equals(minmax)
				? PLMParamDataModel.PLMParamField.MIN_RANGE_PROP : PLMParamDataModel.PLMParamField.MAX_RANGE_PROP;

		final String dynamicProperty = valuePlmParam.getDynProp();
		final String title = valuePlmParam.getTitle();
		final String interfaceName = valuePlmParam.getInterface();

		// Example for a FROM 5 request on MIN: ((v>=5 AND (r=1 OR r=3)) OR (v>5 AND (r=2 OR
		// r=4))), with v the bound term and r the range term.
		sb.append('(');

		// inclusive comparison for range properties 1 and 3
		sb.append('(');
		numericMinMaxValue(sb, dynamicProperty, minmax, title, interfaceName,
				getNumericOperator(requestIntegerDouble.getOperator(), true), requestIntegerDouble.getValue());
		sb.append(" AND ");
		sb.append('(');
		numericMinMaxValue(sb, QueryParam.IntegerParam.dynProp, minmaxRangeCase, title, interfaceName, "=", "1");
		sb.append(" OR ");
		numericMinMaxValue(sb, QueryParam.IntegerParam.dynProp, minmaxRangeCase, title, interfaceName, "=", "3");
		sb.append(')');
		sb.append(')');

		sb.append(" OR ");

		// strict comparison for range properties 2 and 4
		sb.append('(');
		numericMinMaxValue(sb, dynamicProperty, minmax, title, interfaceName,
				getNumericOperator(requestIntegerDouble.getOperator(), false), requestIntegerDouble.getValue());
		sb.append(" AND ");
		sb.append('(');
		numericMinMaxValue(sb, QueryParam.IntegerParam.dynProp, minmaxRangeCase, title, interfaceName, "=", "2");
		sb.append(" OR ");
		numericMinMaxValue(sb, QueryParam.IntegerParam.dynProp, minmaxRangeCase, title, interfaceName, "=", "4");
		sb.append(')');
		sb.append(')');

		sb.append(')');

	}

	/**
	 * Compares the given field using the inclusive operator, so EQUAL gives =, FROM gives >= and
	 * TO gives <=.
	 */
	private static void numericValue(StringBuilder sb, PLMParamDataModel.PLMParamField minmax,
			QueryParam.Param valuePlmParam, QueryParam.RequestIntDouble requestIntegerDouble) {

		final String dynamicProperty = valuePlmParam.getDynProp();
		final String title = valuePlmParam.getTitle();
		final String interfaceName = valuePlmParam.getInterface();

		numericMinMaxValue(sb, dynamicProperty, minmax, title, interfaceName,
				getNumericOperator(requestIntegerDouble.getOperator(), true), requestIntegerDouble.getValue());
	}

	/**
	 * FROM checks the parameter's minimum and TO its maximum through numericMinMax; any other
	 * operator appends nothing.
	 */
	private static void numericRange(StringBuilder sb, QueryParam.Param valuePlmParam,
			QueryParam.RequestIntDouble requestIntegerDouble) {

		switch (requestIntegerDouble.getOperator()) {
		case FROM:
			numericMinMax(sb, PLMParamDataModel.PLMParamField.MIN, valuePlmParam, requestIntegerDouble);
			break;
		case TO:
			numericMinMax(sb, PLMParamDataModel.PLMParamField.MAX, valuePlmParam, requestIntegerDouble);
			break;
		default:
			// Ignored
			break;
		}
	}

	private static void stringBooleanValue(StringBuilder sb, QueryParam.Param valuePlmParam, String value) {
		sb.append(valuePlmParam.getDynProp());
		sb.append(':');
		sb.append(PLMParamDataModel.createPropertyName(PLMParamDataModel.PLMParamField.VALUE,
				valuePlmParam.getInterface(), valuePlmParam.getTitle()));
		sb.append(':');
		escapeStringValue(value, sb);
	}

	/**
	 * Returns null for an empty QueryParam. Terms come in the order integer, double, string,
	 * boolean, and each is followed by " AND ". Example: a single string parameter with value a b
	 * yields (dp:NAME:a\ b), where dp and NAME come from that parameter.
	 */
	public static QueryBuilderUtils.SingleQuery buildPLMParameterQuery(QueryParam queryParam) {
		if (queryParam.isEmpty()) {
			return null;
		}

		final StringBuilder sbQuery = new StringBuilder();
		sbQuery.append('(');

		for (QueryParam.IntegerParam p : queryParam.getPLMParamInteger()) {
			for (QueryParam.RequestIntDouble r : p.request) {

				switch (r.getType()) {
				case MIN:
					numericMinMax(sbQuery, PLMParamDataModel.PLMParamField.MIN, p, r);
					break;
				case MAX:
					numericMinMax(sbQuery, PLMParamDataModel.PLMParamField.MAX, p, r);
					break;
				case VALUE:
					numericValue(sbQuery, PLMParamDataModel.PLMParamField.VALUE, p, r);
					break;
				case RANGE:
					numericRange(sbQuery, p, r);
					break;
				}

				sbQuery.append(" AND ");
			}

		}

		for (QueryParam.DoubleParam p : queryParam.getPLMParamDouble()) {
			for (QueryParam.RequestIntDouble r : p.request) {

				switch (r.getType()) {
				case MIN:
					numericMinMax(sbQuery, PLMParamDataModel.PLMParamField.MIN, p, r);
					break;
				case MAX:
					numericMinMax(sbQuery, PLMParamDataModel.PLMParamField.MAX, p, r);
					break;
				case VALUE:
					numericValue(sbQuery, PLMParamDataModel.PLMParamField.VALUE, p, r);
					break;
				case RANGE:
					numericRange(sbQuery, p, r);
					break;
				}

				sbQuery.append(" AND ");
			}
		}

		for (QueryParam.StringParam p : queryParam.getPLMParamString()) {
			stringBooleanValue(sbQuery, p, p.value);

			sbQuery.append(" AND ");
		}

		for (QueryParam.BooleanParam p : queryParam.getPLMParamBoolean()) {
			stringBooleanValue(sbQuery, p, String.valueOf(p.value));

			sbQuery.append(" AND ");
		}

		// drop the trailing " AND "
		if (sbQuery.length() >= 5) {
			// Five is the length of " AND ". A builder holding only the opening parenthesis is
			// shorter than that and is left unchanged.
			sbQuery.setLength(sbQuery.length() - 5);
		}

		sbQuery.append(')');

		return new QueryBuilderUtils.SingleQuery("plmparameter_query", QueryType.UQL, sbQuery.toString());
	}
}
