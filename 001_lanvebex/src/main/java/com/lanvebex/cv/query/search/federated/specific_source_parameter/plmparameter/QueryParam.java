/*
 * Holds the PLM parameter criteria read from JSON, grouped by value type into integer, double,
 * string and boolean lists, plus a retrievePLMParam flag. Each parameter carries a title, an
 * interface name, and either a list of numeric requests or a single value. The add methods accept
 * a parameter only when its check passes and throw ParsingException otherwise. QueryBuilder walks
 * the four lists through the Param and RequestIntDouble interfaces to build its query.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter.plmparameter;

import com.lanvebex.federated_search.exceptions.ParsingException;
import com.matrixone.search.index.PLMParamDataModel;

import java.util.ArrayList;
import java.util.List;

//Data exchange class JSON/EM
public final class QueryParam {
	/**
	 * Together with Type, this decides how QueryBuilder compares a request value: FROM and TO
	 * choose lower or upper bounds, and EQUAL gives plain equality.
	 */
	public enum Operator {
		FROM,
		TO,
		EQUAL
	}

	public enum Type {
		MIN,
		MAX,
		VALUE,
		RANGE
	}

	/**
	 * Common view of integer and double requests, so QueryBuilder can treat both alike; getValue
	 * renders the number as text.
	 */
	public interface RequestIntDouble  {
			Operator getOperator();
			Type getType();
			String getValue();
	}

	public static final class RequestInt implements RequestIntDouble{
		@Override
		public Operator getOperator() { return operator; }
		@Override
		public Type getType() { return type; }
		@Override
		public  String getValue() { return String.valueOf(value); }
		public Operator operator;
		public Type type;
		public int value;

		/**
		 * A request is valid when both operator and type are set; value has no range check.
		 */
		boolean check() {
			return (operator != null && type != null);
		}
	}

	public static  final class RequestDouble implements RequestIntDouble {
		@Override
		public Operator getOperator() { return operator; }
		@Override
		public Type getType() { return type; }
		@Override
		public  String getValue() { return String.valueOf(value); }
		public Operator operator;
		public Type type;
		public double value;

		boolean check() {
			return (operator != null && type != null);
		}
	}

	public interface Param {
		String  getDynProp();
		String getTitle();
		String getInterface();
	}

	public static final class IntegerParam implements Param {
		 /**
		  * Package-visible, and QueryBuilder uses it for the range-property terms of both integer
		  * and double parameters.
		  */
		 static  String dynProp = "sxiclass_"+ PLMParamDataModel.PLMParamType.INTEGER.getName();
		@Override
		public String getDynProp() { return dynProp; }
		@Override
		public String getTitle() {	return title; }
		@Override
		public String getInterface() { return itf; }
		public String title;
		public String itf;
		public java.util.List<RequestInt> request;
		public IntegerParam() {
			request = new ArrayList<>();
		}
		/**
		 * Rejects a request missing its operator or type before storing it; returns the result of
		 * the list's add.
		 */
		public boolean addRequest(RequestInt newRequest) throws ParsingException {
			if (!newRequest.check()) {
				throw  new  ParsingException("Invalid PLMParameter Integer value");
			}
			return request.add(newRequest);
		}

		/**
		 * A parameter needs a non-empty title, a non-empty interface and at least one request.
		 */
		boolean check() {
			return(title!=null && !title.isEmpty() &&
					itf!=null && !itf.isEmpty() &&
					!request.isEmpty()
			);
		}
	}
	public static final class DoubleParam implements Param {
		@Override
		public String getDynProp() { return dynProp; }
		private static  String dynProp = "sxiclass_"+ PLMParamDataModel.PLMParamType.DOUBLE.getName();
		@Override
		public String getTitle() {	return title; }
		@Override
		public String getInterface() { return itf; }
		public String title;
		public String itf;
		public java.util.List<RequestDouble> request;

		public DoubleParam() {
			request = new ArrayList<>();
		}
		public boolean addRequest(RequestDouble newRequest) throws ParsingException {
			if (!newRequest.check()) {
				throw  new ParsingException("Invalid PLMParameter Double value");
			}
			return request.add(newRequest);
		}

		boolean check() {
			return(title!=null && !title.isEmpty() &&
					itf!=null && !itf.isEmpty() &&
					!request.isEmpty()
			);
		}
	}

	public static final class StringParam implements  Param {
		@Override
		public String getDynProp() { return dynProp; }
		private static  String dynProp = "sxiclass_"+ PLMParamDataModel.PLMParamType.STRING.getName();
		@Override
		public String getTitle() {	return title; }
		@Override
		public String getInterface() { return itf; }
		public String title;
		public String itf;
		public String value;
		public  StringParam() { }
		/**
		 * A string parameter must also carry a non-empty value.
		 */
		boolean check() {
			return(title!=null && !title.isEmpty() &&
					itf!=null && !itf.isEmpty() &&
					value!=null && !value.isEmpty()
			);
		}
	}

	public static final class BooleanParam implements Param{
		@Override
		public String getDynProp() { return dynProp; }
		private static  String dynProp = "sxiclass_"+ PLMParamDataModel.PLMParamType.BOOLEAN.getName();
		@Override
		public String getTitle() {	return title; }
		@Override
		public String getInterface() { return itf; }
		public String title;
		public String itf;
		public boolean value;
		public BooleanParam() {	}
		/**
		 * Only title and interface are checked, since a primitive boolean value always has a
		 * value.
		 */
		boolean check() {
			return(title!=null && !title.isEmpty() &&
					itf!=null && !itf.isEmpty()
			);
		}
	}

	/**
	 * isEmpty ignores this flag; it is only stored and exposed through its getter and setter.
	 */
	private boolean retrievePLMParam;
	private final List<IntegerParam> plmparamInteger;
	private final List<DoubleParam> plmparamDouble;
	private final List<StringParam> plmparamString;
	private final List<BooleanParam> plmparamBoolean;


	public QueryParam() {
		this.retrievePLMParam = false;
		this.plmparamInteger = new ArrayList<>();
		this.plmparamDouble = new ArrayList<>();
		this.plmparamString = new ArrayList<>();
		this.plmparamBoolean = new ArrayList<>();
	}

	/**
	 * Accepts a parameter only if it is non-null and passes check; otherwise it throws, so nothing
	 * invalid is added through these methods.
	 */
	public boolean addPLMParamInteger(IntegerParam param) throws ParsingException {
		if (param != null && param.check()) {
			return this.plmparamInteger.add(param);
		}
		throw new ParsingException("Invalid Integer PLMParameter");
	}

	public boolean addPLMParamDouble(DoubleParam param) throws ParsingException {
		if (param != null && param.check()) {
			return this.plmparamDouble.add(param);
		}
		throw new ParsingException("Invalid Double PLMParameter");
	}

	public boolean addPLMParamString(StringParam param) throws ParsingException {
		if (param != null && param.check()) {
			return this.plmparamString.add(param);
		}
		throw new ParsingException("Invalid String PLMParameter");
	}

	public boolean addPLMParamBoolean(BooleanParam param) throws ParsingException {
		if (param != null && param.check()) {
			return this.plmparamBoolean.add(param);
		}
		throw new ParsingException("Invalid Boolean PLMParameter");
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller affect this object.
	 */
	public List<IntegerParam> getPLMParamInteger() {
		return this.plmparamInteger;
	}

	public List<DoubleParam> getPLMParamDouble() {
		return this.plmparamDouble;
	}

	public List<StringParam> getPLMParamString() {
		return this.plmparamString;
	}

	public List<BooleanParam> getPLMParamBoolean() {
		return this.plmparamBoolean;
	}

	public boolean getRetrievePLMParam() {
		return this.retrievePLMParam;
	}

	public void setRetrievePLMParam(boolean value) {
		this.retrievePLMParam = value;
	}

	/**
	 * True when all four lists are empty, which makes QueryBuilder return null.
	 */
	public boolean isEmpty() {
		return plmparamInteger.isEmpty() && plmparamDouble.isEmpty() && plmparamString.isEmpty() && plmparamBoolean.isEmpty();
	}

}
